package shared.data.core.util

import app.download.RealmListConverter
import app.download.SheetFilter
import com.mirivia.db.entities.Sheet
import io.realm.RealmResults
import shared.data.core.model.Category
import java.util.Date

/** RealmListConverter.toList. */
fun <T> RealmResults<T>.toModelList(): List<T> = RealmListConverter.toList(this)

/** SheetFilter.filterSheets. */
fun List<Sheet>.filterSheets(filter: String?, hideEnded: Boolean, sortBy: Comparator<Sheet>?): List<Sheet> =
    SheetFilter.filterSheets(this, filter, hideEnded, sortBy)

/** The category may be shown today: today lies within its restricted dates, where it has them. */
fun Category.isDisplayable(): Boolean {
    val now = Date()
    return restrictedDateStart?.after(now) != true && restrictedDateEnd?.before(now) != true
}
