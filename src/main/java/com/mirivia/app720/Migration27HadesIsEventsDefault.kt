/*
 * Step 27 transform on each Category row: sets the new hadesIsEvents field to false.
 */
package com.mirivia.app720

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object Migration27HadesIsEventsDefault : RealmObjectSchema.Function {
	override fun apply(dynamicRealmObject: DynamicRealmObject) {
		dynamicRealmObject.set("hadesIsEvents", false)
	}
}
