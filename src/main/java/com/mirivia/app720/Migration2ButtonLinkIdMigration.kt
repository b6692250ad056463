/*
 * Step 2 transform on each Message: copies buttonLinkId into buttonLinkId_new as text. A null
 * value becomes the text "null".
 */
package com.mirivia.app720

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object Migration2ButtonLinkIdMigration: RealmObjectSchema.Function {
	override fun apply(dynamicRealmObject: DynamicRealmObject) {
		dynamicRealmObject.set("buttonLinkId_new", "${dynamicRealmObject.get<Any>("buttonLinkId")}")
	}
}
