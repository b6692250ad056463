/*
 * Looks up agenda events by id; the query matches at most one row, since id is Event's primary
 * key.
 */
package lib.core.base.data.dao

import data.realm.core.model.Event
import io.realm.Realm
import io.realm.RealmQuery

class EventDao(private val realm: Realm) {
    fun queryById(id: String): RealmQuery<Event> = realm.where(Event::class.java).equalTo("id", id)
}
