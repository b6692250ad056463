/*
 * Returns an unsorted query over all stored survey questions, leaving order and filters to
 * callers.
 */
package lib.core.base.data.dao

import data.realm.core.model.SurveyQuestion
import io.realm.Realm
import io.realm.RealmQuery

class SurveyDao(private val realm: Realm) {
    fun questions(): RealmQuery<SurveyQuestion> = realm.where(SurveyQuestion::class.java)
}
