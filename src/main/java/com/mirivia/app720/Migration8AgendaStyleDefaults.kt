/*
 * Step 8 transform on each AppPreferences row: fills the new required categoriesStyle and
 * headerStyle from the AppPreference defaults, sets widgetAgendaActive to false, and sets
 * lastUpdateTimeInSeconds to 0.
 */
package com.mirivia.app720

import data.realm.core.model.AppPreferences as AppPreference
import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema

object Migration8AgendaStyleDefaults : RealmObjectSchema.Function {
	override fun apply(dynamicRealmObject: DynamicRealmObject) {
		dynamicRealmObject.set("categoriesStyle", AppPreference.defaultCategoriesStyle())
		dynamicRealmObject.set("headerStyle", AppPreference.defaultHeaderStyle())
		dynamicRealmObject.set("widgetAgendaActive", false)
		dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
	}
}
