/*
 * Applied to each AppPreferences row in step 10, it sets agendaGroup to "month" and
 * lastUpdateTimeInSeconds to 0.
 */
package com.mirivia.app720

import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object Migration10AgendaGroupDefault : RealmObjectSchema.Function {
	override fun apply(dynamicRealmObject: DynamicRealmObject) {
		dynamicRealmObject.set("agendaGroup", "month")
		dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
	}
}
