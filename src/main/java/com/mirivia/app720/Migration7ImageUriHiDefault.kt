/*
 * Step 7 transform: fills imageUriHi on Messages, used only when step 7 had to add the field.
 */
package com.mirivia.app720

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object Migration7ImageUriHiDefault : RealmObjectSchema.Function {
	override fun apply(dynamicRealmObject: DynamicRealmObject) {
		dynamicRealmObject.set("imageUriHi", "")
	}
}
