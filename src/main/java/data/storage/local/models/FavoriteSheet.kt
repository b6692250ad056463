package data.storage.local.models

import com.mirivia.db.entities.Sheet
import com.mirivia.db.entities.SheetRow

/**
 * A favourite sheet as a list shows it: the sheet, and its favourite row when the favourite is a row.
 */
class FavoriteSheet(val sheet: Sheet, val row: SheetRow?)
