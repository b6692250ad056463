package lib.core.base.data.dao

import io.realm.Case
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults
import shared.data.core.model.Category

class CategoryDao(private val realm: Realm) {
    private fun all(): RealmQuery<Category> = realm.where(Category::class.java)

    fun whereId(id: String): RealmQuery<Category> = all().equalTo("id", id)

    fun findById(id: String): Category? = whereId(id).findFirst()

    /** The wall's inside and outside categories, the inside one first. */
    fun whereInsideOutside(): RealmQuery<Category> =
        all().greaterThan("insideOutside", 0).sort("insideOutside")

    /** The children of category in their order, loaded asynchronously (a listener hears when). */
    fun childrenOf(category: Category): RealmResults<Category> =
        all().equalTo("parentId", category.id).sort("position").findAllAsync()

    fun queryCategorySourceExternal(): RealmQuery<Category> =
        all().equalTo("source", Category.SOURCE_EXTERNAL)

    /** Child categories fed by Hades whose data has an expiry date. */
    fun queryCategoryChildrenTypeHadesWithDataExpiredDate(): RealmQuery<Category> =
        queryCategoryWithDataExpiredDate().notEqualTo("parentId", Category.ROOT_ID).isNotNull("hadesCatId")

    fun queryCategoryWithDataExpiredDate(): RealmQuery<Category> = all().isNotNull("dataExpiredDate")

    /** The enabled categories the user may see (those for signed-in users only while one is). */
    fun queryAllowed(): RealmQuery<Category> {
        val query = all().equalTo("enabled", true)
        if (UserDao(realm).currentUser().count() == 0L) query.equalTo("userConnectionRequired", false)
        return query
    }

    /** The categories whose name holds text (lower case and normalised, as nameSearch is). */
    fun queryByText(text: String): RealmQuery<Category> = all().contains("nameSearch", text, Case.INSENSITIVE)
}
