package com.mirivia.app720.model

import shared.data.core.model.Category

/** The wall's inside and outside categories, shown as a toggle. */
class CategoryPair(val inside: Category, val outside: Category)
