package lib.core.base.data.dao

import data.realm.core.model.User
import io.realm.Realm
import io.realm.RealmQuery

class UserDao(private val realm: Realm) {
    /** The user rows: the signed-in user, or none. */
    fun query(): RealmQuery<User> = realm.where(User::class.java)

    /** The signed-in user: findFirst gives null while nobody is signed in. */
    fun currentUser(): RealmQuery<User> = query()
}
