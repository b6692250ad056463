package lib.core.base.data.dao

import io.realm.Realm
import io.realm.RealmQuery
import shared.data.core.model.Favorite

/** Favourites in the order the user gave them. */
class FavoriteDao(private val realm: Realm) {
    fun queryForUser(userId: String?): RealmQuery<Favorite> =
        realm.where(Favorite::class.java).equalTo("userId", userId).sort("position")

    fun forApp(appId: Long): RealmQuery<Favorite> =
        realm.where(Favorite::class.java).equalTo("appId", appId).sort("position")
}
