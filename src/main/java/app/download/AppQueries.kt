package app.download

import app.model.App
import io.realm.Case
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.Sort

private fun setActive(query: RealmQuery<App>): RealmQuery<App> {
    query.m("active", true)
    return query
}

private fun setCodeOnly(query: RealmQuery<App>, codeOnly: Boolean): RealmQuery<App> {
    query.m("codeOnly", codeOnly)
    return query
}

fun queryAppById(realm: Realm, id: Long): RealmQuery<App> {
    return realm
        .where(App::class.java)
        .o("id", id)
}

/**
 * Base for the tab queries, with no filter.
 */
fun queryApps2(realm: Realm): RealmQuery<App>  {
    return realm
        .where(App::class.java)
}

/**
 * Mutates the passed query. Like the other helpers, it returns the same object, so callers may
 * ignore the result.
 */
private fun fromHistory2(query: RealmQuery<App>): RealmQuery<App> {
    query.D("historyTime", 0L)
    return query
}

/**
 * Largest historyTime first.
 */
private fun sortByHistoryTime(query: RealmQuery<App>): RealmQuery<App> {
    query.sort("historyTime", Sort.DESCENDING)
    return query
}

/**
 * The helpers change the query in place. Sorting is applied after all filters.
 */
fun queryTabHistory(realm: Realm): RealmQuery<App> {
    val query = queryApps2(realm)
    setActive(query)
    fromHistory2(query)
    sortByHistoryTime(query)
    return query
}

fun queryTabName(realm: Realm): RealmQuery<App> {
    val query = queryApps2(realm)
    setActive(query)
    setCodeOnly(query, false)
    return query
}

/**
 * Both branches keep the active filter and sort by sticky in ascending order.
 */
fun queryTabNameBySearch(realm: Realm, search: String, searchInCodeOnly: Boolean): RealmQuery<App> {
    val query = queryApps2(realm)
    setActive(query)
    if (searchInCodeOnly) {
        // Not codeOnly: search in nameSearch or citySearch or keywordsSearch or zipcode or code
        // or codeOnly: search in code
        query.c()
        query.c()

        query.m("codeOnly", false)
        query.c()
        query.f("nameSearch", search, Case.INSENSITIVE)
        query.X()
        query.f("citySearch", search, Case.INSENSITIVE)
        query.X()
        query.f("keywordsSearch", search, Case.INSENSITIVE)
        query.X()
        query.f("zipcode", search, Case.INSENSITIVE)
        query.X()
        query.R("code", search, Case.INSENSITIVE)
        query.k()
        query.k()

        query.X()
        query.c()
        query.m("codeOnly", true)
        query.R("code", search, Case.INSENSITIVE)
        query.k()
        query.k()

        query.sort("sticky")
    } else {
        // Search in nameSearch or citySearch or keywordsSearch or zipcode
        // But should not be codeOnly
        query.m("codeOnly", false)
        query.c()
        query.f("nameSearch", search, Case.INSENSITIVE)
        query.X()
        query.f("citySearch", search, Case.INSENSITIVE)
        query.X()
        query.f("keywordsSearch", search, Case.INSENSITIVE)
        query.X()
        query.f("zipcode", search, Case.INSENSITIVE)

        query.k()
        query.sort("sticky")
    }
    return query
}
