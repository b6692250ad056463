package app.download

import app.model.Download
import com.mirivia.app720.AppState
import com.mirivia.db.entities.Sheet
import io.realm.Realm
import io.realm.RealmObject
import shared.data.core.model.Category
import shared.data.core.model.Favorite
import java.io.File

/**
 * Removes what depends on a sheet or a category before it is deleted: the favourites pointing at
 * it, its download records and their files, and a sheet's own parts. Runs in a write transaction,
 * on the Realm of the dao attached to AppState.
 */
object CategoryFilter {
    private val sheetTypes = listOf(
        Download.previewsType(), Download.photosType(), Download.filesType(), Download.gamesType(),
        Download.gamesHiType(), Download.actionButtonFilesType()
    )
    private val categoryTypes =
        listOf(Download.categoryType(), Download.gpxType(), Download.imagesType())

    fun cleanUp(sheet: Sheet) {
        val realm = realm()
        deleteAll(realm.where(Favorite::class.java).findAll().filter { it.sheet?.id == sheet.id })
        deleteDownloads(realm, sheet.id, sheetTypes)
        with(sheet) {
            listOf(categories, rows, addresses, websites, files, mails, phones, sections, occurrences, elements)
                .forEach { deleteAll(it) }
        }
    }

    fun cleanUp(category: Category) {
        val realm = realm()
        deleteAll(realm.where(Favorite::class.java).findAll().filter { it.category?.id == category.id })
        deleteDownloads(realm, category.id, categoryTypes)
    }

    private fun realm(): Realm = checkNotNull(AppState.dao) { "AppState has no dao attached" }.realm

    private fun deleteDownloads(realm: Realm, typeId: String, types: List<Int>) {
        val downloads = realm.where(Download::class.java).equalTo("typeId", typeId).findAll()
            .filter { it.type in types }
        downloads.forEach { if (it.path.isNotBlank()) File(it.path).delete() }
        deleteAll(downloads)
    }

    private fun deleteAll(objects: List<RealmObject>) {
        objects.toList().forEach { it.deleteFromRealm() }
    }
}
