/*
 * Builds unexecuted Realm queries over app preference objects: all of them, those whose appId
 * equals a given id, or all others, leaving the caller to refine and run them.
 */
package app.download

import data.realm.core.model.AppPreferences as AppPreference
import io.realm.Realm
import io.realm.RealmQuery

object AppPreferenceQueries {
fun queryAppPreferences(realm: Realm): RealmQuery<AppPreference> {
    return realm.where(AppPreference::class.java)
}

fun queryAppPreferenceByAppId(realm: Realm, appId: Long): RealmQuery<AppPreference> {
    return realm.where(AppPreference::class.java).equalTo("appId", appId)
}

fun queryNotAppPreferenceByAppId(realm: Realm, appId: Long): RealmQuery<AppPreference> {
    return realm.where(AppPreference::class.java).notEqualTo("appId", appId)
}
}
