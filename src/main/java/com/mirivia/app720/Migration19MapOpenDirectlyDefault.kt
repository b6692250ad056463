/*
 * Step 19 transform on each Category row: sets the new required mapOpenDirectly field to false.
 */
package com.mirivia.app720

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object Migration19MapOpenDirectlyDefault : RealmObjectSchema.Function {
	override fun apply(dynamicRealmObject: DynamicRealmObject) {
		dynamicRealmObject.set("mapOpenDirectly", false)
	}
}
