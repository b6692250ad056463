package app.download

import com.mirivia.db.entities.Sheet
import shared.data.core.model.Category
import java.util.Date

object SheetFilter {
    /**
     * The sheets that filter lets through, in the order of sortBy (as given when null). filter:
     * Category.FILTER_ALL (or null) keeps every sheet, Category.FILTER_EVENTS the sheets with
     * dates. hideEnded leaves out the sheets whose dates have all passed.
     */
    fun filterSheets(
        sheets: List<Sheet>, filter: String?, hideEnded: Boolean, sortBy: Comparator<Sheet>? = null
    ): List<Sheet> {
        val now = Date()
        val kept = sheets.filter { sheet ->
            val dates = sheet.occurrences
            (filter != Category.FILTER_EVENTS || dates.isNotEmpty()) &&
                (!hideEnded || dates.isEmpty() || dates.any { !it.dateEnd.before(now) })
        }
        return if (sortBy != null) kept.sortedWith(sortBy) else kept
    }
}
