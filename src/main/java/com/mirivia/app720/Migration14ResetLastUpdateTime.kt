/*
 * Step 14 transform: sets lastUpdateTimeInSeconds to 0 on every AppPreferences row.
 */
package com.mirivia.app720

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object Migration14ResetLastUpdateTime : RealmObjectSchema.Function {
	override fun apply(dynamicRealmObject: DynamicRealmObject) {
		dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
	}
}
