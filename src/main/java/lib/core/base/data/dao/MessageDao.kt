package lib.core.base.data.dao

import io.realm.Realm
import io.realm.RealmQuery
import io.realm.Sort
import shared.data.core.model.Message
import shared.data.core.model.MessageState

class MessageDao(private val realm: Realm) {
    /** The messages, newest first. */
    fun all(): RealmQuery<Message> = realm.where(Message::class.java).sort("date", Sort.DESCENDING)

    /** Marks every message read, and records it in MessageState. */
    fun markAllAsRead() {
        realm.executeTransaction { transaction ->
            all().findAll().forEach {
                it.isRead = true
                transaction.copyToRealmOrUpdate(MessageState(it.id, true))
            }
        }
    }
}
