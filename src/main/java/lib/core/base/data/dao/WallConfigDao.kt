/*
 * Returns an unfiltered query over every WallConfig row for callers to refine and run.
 */
package lib.core.base.data.dao

import io.realm.Realm
import io.realm.RealmQuery
import shared.data.core.model.WallConfig

class WallConfigDao(private val realm: Realm) {
    fun all(): RealmQuery<WallConfig> = realm.where(WallConfig::class.java)
}
