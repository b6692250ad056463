/*
 * Step 18 transform: sets lastUpdateTimeInSeconds to 0 on every AppPreferences row.
 */
package com.mirivia.app720

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object Migration18ResetLastUpdateTime : RealmObjectSchema.Function {
	override fun apply(dynamicRealmObject: DynamicRealmObject) {
		dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
	}
}
