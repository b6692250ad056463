/*
 * Callback for a tap on a category, given that category's id.
 */
package com.mirivia.app720.app.features.category

interface OnCategoryClickListener {
    fun onCategoryClick(categoryId: String)
}
