/*
 * Step 8 transform on each Sheet row: sets the new indexed hiddenFromAgenda field to false.
 */
package com.mirivia.app720

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object Migration8HiddenFromAgendaDefault : RealmObjectSchema.Function {
	override fun apply(dynamicRealmObject: DynamicRealmObject) {
		dynamicRealmObject.set("hiddenFromAgenda", false)
	}
}
