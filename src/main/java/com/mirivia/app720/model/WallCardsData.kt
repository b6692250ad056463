package com.mirivia.app720.model

import com.mirivia.db.entities.Sheet

/** The wall's cards section. */
class WallCardsData(val sheets: List<Sheet>)
