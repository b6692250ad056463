package com.mirivia.app720.model

/** The wall's favourites section: FavoriteSheet and Category items. */
class FavoritesData(val items: List<Any>)
