/*
 * Step 12 transform: sets lastUpdateTimeInSeconds to 0 on every AppPreferences row.
 */
package com.mirivia.app720

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object Migration12ResetLastUpdateTime : RealmObjectSchema.Function {
	override fun apply(dynamicRealmObject: DynamicRealmObject) {
		dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
	}
}
