/*
 * Adds the favourite menu item. Its checked state and icon follow the favourites repository,
 * looked up by the current user id and app id.
 */
package com.mirivia.app720.app.features.favorites

import android.view.Menu
import android.view.MenuInflater
import com.mirivia.app720.app.AppActivity
import com.mirivia.db.entities.Sheet
import com.mirivia.tribe_bnb.R
import shared.data.core.model.Category

/** The toolbar action of a sheet's or a category's screen that makes it one of the user's favourites, or not. */
object FavoriteToggle {
    fun addTo(menu: Menu, inflater: MenuInflater, activity: AppActivity, sheet: Sheet?, category: Category?) {
        // With neither a sheet nor a category there is nothing to mark, so no item is added.
        if (sheet == null && category == null) return
        val favorites = activity.getRepositories().getFavoritesRepository()
        val userId = activity.getPreferences().getUserId()
        val appId = activity.getAppConfig().getId()
        inflater.inflate(R.menu.favorite, menu)
        val item = menu.findItem(R.id.action_favorite)
        fun show(on: Boolean) = item.setChecked(on).setIcon(if (on) R.drawable.ic_action_favorite_on else R.drawable.ic_action_favorite_off)
        show(favorites.find(userId, appId, sheet, category) != null)
        // The result of toggle is shown as the new state, and returning true consumes the click.
        item.setOnMenuItemClickListener { show(favorites.toggle(userId, appId, sheet, category)); true }
    }
}
