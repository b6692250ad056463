/*
 * Selects the wall items whose favorite flag is set, building a new query on each call.
 */
package lib.core.base.data.dao

import data.storage.local.models.WallItem
import io.realm.Realm
import io.realm.RealmQuery

class WallItemDao(private val realm: Realm) {
    fun queryFavorited(): RealmQuery<WallItem> = realm.where(WallItem::class.java).equalTo("favorite", true)
}
