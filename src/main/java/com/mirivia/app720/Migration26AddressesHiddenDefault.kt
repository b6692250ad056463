/*
 * Step 26 transform on each Sheet row: sets the new addressesHidden field to false.
 */
package com.mirivia.app720

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object Migration26AddressesHiddenDefault : RealmObjectSchema.Function {
	override fun apply(dynamicRealmObject: DynamicRealmObject) {
		dynamicRealmObject.set("addressesHidden", false)
	}
}
