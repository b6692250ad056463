/*
 * Step 15 transform on each Category row: sets the new required mapShowRoute field to true.
 */
package com.mirivia.app720

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object Migration15MapShowRouteDefault : RealmObjectSchema.Function {
	override fun apply(dynamicRealmObject: DynamicRealmObject) {
		dynamicRealmObject.set("mapShowRoute", true)
	}
}
