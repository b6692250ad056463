package app.download

import app.model.AppPreference
import io.realm.Realm
import io.realm.RealmQuery

/**
 * Unfiltered query over every AppPreference.
 */
fun queryAppPreferences(realm: Realm): RealmQuery<AppPreference> {
    return realm.where(AppPreference::class.java)
}

fun queryAppPreferenceByAppId(realm: Realm, appId: Long): RealmQuery<AppPreference> {
    return realm.where(AppPreference::class.java).o("appId", appId)
}

fun queryNotAppPreferenceByAppId(realm: Realm, appId: Long): RealmQuery<AppPreference> {
    return realm.where(AppPreference::class.java).U("appId", appId)
}
