/*
 * Step 6 transform on each Message: fills the new required imageUriHi with an empty string.
 */
package com.mirivia.app720

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object Migration6ImageUriHiDefault : RealmObjectSchema.Function {
	override fun apply(dynamicRealmObject: DynamicRealmObject) {
		dynamicRealmObject.set("imageUriHi", "")
	}
}
