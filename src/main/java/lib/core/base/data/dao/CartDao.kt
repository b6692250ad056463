/*
 * Gives an unfiltered, unsorted Realm query over every CartItem; callers add conditions and run
 * it.
 */
package lib.core.base.data.dao

import data.realm.core.model.CartItem
import io.realm.Realm
import io.realm.RealmQuery

class CartDao(private val realm: Realm) {
    fun items(): RealmQuery<CartItem> = realm.where(CartItem::class.java)
}
