package lib.core.base.data.dao

import com.mirivia.db.entities.Sheet
import io.realm.Realm
import io.realm.RealmQuery
import shared.data.core.model.Category
import shared.data.core.model.Favorite
import java.util.UUID

/** Favourites in the order the user gave them. */
class FavoriteDao(private val realm: Realm) {
    fun queryForUser(userId: String?): RealmQuery<Favorite> =
        realm.where(Favorite::class.java).equalTo("userId", userId).sort("position")

    fun forApp(appId: Long): RealmQuery<Favorite> =
        realm.where(Favorite::class.java).equalTo("appId", appId).sort("position")

    /** The user's favourite of [sheet], or else of [category], in app [appId]. */
    fun find(userId: String?, appId: Long, sheet: Sheet?, category: Category?): Favorite? =
        forApp(appId).equalTo("userId", userId)
            .equalTo(if (sheet != null) "sheet.id" else "category.id", sheet?.id ?: category?.id).findFirst()

    /** Removes that favourite, or adds it at the end of the user's list; true when it is one now. */
    fun toggle(userId: String?, appId: Long, sheet: Sheet?, category: Category?): Boolean {
        val favorite = find(userId, appId, sheet, category)
        val next = (queryForUser(userId).findAll().lastOrNull()?.position ?: -1) + 1
        realm.executeTransaction {
            if (favorite != null) favorite.deleteFromRealm()
            else it.createObject(Favorite::class.java, UUID.randomUUID().toString()).apply {
                type = if (sheet != null) Favorite.TYPE_SHEET else Favorite.TYPE_CATEGORY
                this.sheet = sheet
                this.category = category
                this.appId = appId
                this.userId = userId
                position = next
            }
        }
        return favorite == null
    }

    /** Stores [favorites]' order as their positions. */
    fun reorder(favorites: List<Favorite>) = realm.executeTransaction { favorites.forEachIndexed { i, it -> it.position = i } }
}
