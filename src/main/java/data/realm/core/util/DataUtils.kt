package data.realm.core.util

import data.realm.core.model.Event
import io.realm.RealmObject
import java.util.Date

/** The event still exists and has not ended. */
fun isAvailable(event: Event): Boolean = event.isValid && event.dateEnd?.before(Date()) != true

/** The items still in the database (deleted ones left out). */
fun <T : RealmObject> validItems(items: Iterable<T>): List<T> = items.filter { it.isValid }
