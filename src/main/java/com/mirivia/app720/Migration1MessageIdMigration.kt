/*
 * Step 1 transform on each Message: sets type to "normal", gives the required logType a value, and
 * copies the old id as text into id_new.
 */
package com.mirivia.app720

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object Migration1MessageIdMigration: RealmObjectSchema.Function {
	override fun apply(dynamicRealmObject: DynamicRealmObject) {
		dynamicRealmObject.set("type", "normal")
		dynamicRealmObject.set("logType", "")
		dynamicRealmObject.set("id_new", "${dynamicRealmObject.get<Any>("id")}")
	}
}
