package lib.core.base.data.dao

import com.mirivia.db.entities.Sheet
import com.mirivia.db.entities.SheetKind
import io.realm.Case
import io.realm.Realm
import io.realm.RealmQuery
import shared.data.core.model.Category

class SheetDao(private val realm: Realm) {
    private fun all(): RealmQuery<Sheet> = realm.where(Sheet::class.java)

    fun findById(id: String): Sheet? = all().equalTo("id", id).findFirst()

    /** findById, under the name the games use. */
    fun get(id_sheet: String): Sheet? = findById(id_sheet)

    fun whereKind(kind: Long): RealmQuery<Sheet> = all().equalTo("type", kind)

    fun sheetsAbout(): RealmQuery<Sheet> = whereKind(SheetKind.ABOUT.value)

    fun games(): RealmQuery<Sheet> = whereKind(SheetKind.GAME.value)

    fun whereFocus(): RealmQuery<Sheet> = all().equalTo("focus", true)

    fun querySheetExternal(): RealmQuery<Sheet> = all().equalTo("source", Category.SOURCE_EXTERNAL)

    /** The sheets whose search text holds text (lower case and normalised, as searchText is). */
    fun queryByText(text: String): RealmQuery<Sheet> = all().contains("searchText", text, Case.INSENSITIVE)

    /**
     * The game's moves so far, kept as its score. Each game call below commits a transaction and
     * returns the sheet as it now is.
     */
    fun setGameMoveCount(id_sheet: String, moveCount: Int): Sheet? =
        updateGame(id_sheet) { it.score = moveCount }

    fun saveProgressSnapshot(id_sheet: String, progressImagePath: String): Sheet? =
        updateGame(id_sheet) { it.progressImagePath = progressImagePath }

    /** The game is finished, with its result (moves or time) as its score. */
    fun winGame(id_sheet: String, finalTime: Int): Sheet? = updateGame(id_sheet) {
        it.isFinished = true
        it.score = finalTime
    }

    /** Clears the game's progress (score, finished, saved picture) before a new round. */
    fun resetGame(id_sheet: String): Sheet? = updateGame(id_sheet) {
        it.score = 0
        it.isFinished = false
        it.progressImagePath = ""
    }

    private fun updateGame(id: String, change: (Sheet) -> Unit): Sheet? {
        realm.executeTransaction { findById(id)?.let(change) }
        return findById(id)
    }
}
