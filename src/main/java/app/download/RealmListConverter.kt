package app.download

/**
 * Results of a query as a plain list, which stays as it is when the database changes.
 */
object RealmListConverter {
    fun <T> toList(results: Collection<T>): List<T> = ArrayList(results)
}
