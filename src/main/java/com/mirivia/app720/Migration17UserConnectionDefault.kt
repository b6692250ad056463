/*
 * Step 17 transform on each AppPreferences row: fills the new required userConnectionRequired with
 * false and sets lastUpdateTimeInSeconds to 0.
 */
package com.mirivia.app720

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object Migration17UserConnectionDefault : RealmObjectSchema.Function {
	override fun apply(dynamicRealmObject: DynamicRealmObject) {
		dynamicRealmObject.set("userConnectionRequired", false)
		dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
	}
}
