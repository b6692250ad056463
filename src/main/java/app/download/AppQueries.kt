/*
 * Builds Realm queries over App objects for list tabs: by id, all apps, recently viewed apps
 * newest first, non-code-only apps, and a text search. The private helpers each add one condition
 * to the query they receive and return that same query, so calling them in sequence ANDs their
 * conditions together; the search method opens groups so its OR alternatives stay inside that
 * chain.
 */
package app.download

import app.model.App
import io.realm.Case
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.Sort

object AppQueries {
private fun setActive(query: RealmQuery<App>): RealmQuery<App> {
    query.equalTo("active", true)
    return query
}

private fun setCodeOnly(query: RealmQuery<App>, codeOnly: Boolean): RealmQuery<App> {
    query.equalTo("codeOnly", codeOnly)
    return query
}

fun queryAppById(realm: Realm, id: Long): RealmQuery<App> {
    return realm
        .where(App::class.java)
        .equalTo("id", id)
}

fun queryApps(realm: Realm): RealmQuery<App>  {
    return realm
        .where(App::class.java)
}

private fun fromHistory(query: RealmQuery<App>): RealmQuery<App> {
    // Only apps with a positive historyTime count as history; zero or negative values are left
    // out.
    query.greaterThan("historyTime", 0L)
    return query
}

private fun sortByHistoryTime(query: RealmQuery<App>): RealmQuery<App> {
    query.sort("historyTime", Sort.DESCENDING)
    return query
}

fun queryTabHistory(realm: Realm): RealmQuery<App> {
    val query = queryApps(realm)
    setActive(query)
    fromHistory(query)
    sortByHistoryTime(query)
    return query
}

fun queryTabName(realm: Realm): RealmQuery<App> {
    val query = queryApps(realm)
    setActive(query)
    setCodeOnly(query, false)
    return query
}

fun queryTabNameBySearch(realm: Realm, search: String, searchInCodeOnly: Boolean): RealmQuery<App> {
    val query = queryApps(realm)
    setActive(query)
    if (searchInCodeOnly) {
        // Not codeOnly: search in nameSearch or citySearch or keywordsSearch or zipcode or code
        // or codeOnly: search in code
        query.beginGroup()
        // The outer group wraps both alternatives so the active condition applies to the whole OR;
        // this inner group holds the first alternative, non-codeOnly apps matching any text field
        // or the code.
        query.beginGroup()

        query.equalTo("codeOnly", false)
        query.beginGroup()
        query.contains("nameSearch", search, Case.INSENSITIVE)
        query.or()
        query.contains("citySearch", search, Case.INSENSITIVE)
        query.or()
        query.contains("keywordsSearch", search, Case.INSENSITIVE)
        query.or()
        query.contains("zipcode", search, Case.INSENSITIVE)
        query.or()
        // like compares the whole code value, with * and ? in search acting as wildcards, whereas
        // contains matches a substring; so a search of 12 matches code 12 but not 123.
        query.like("code", search, Case.INSENSITIVE)
        query.endGroup()
        query.endGroup()

        query.or()
        query.beginGroup()
        query.equalTo("codeOnly", true)
        query.like("code", search, Case.INSENSITIVE)
        query.endGroup()
        query.endGroup()

        query.sort("sticky")
    } else {
        // Search in nameSearch or citySearch or keywordsSearch or zipcode
        // But should not be codeOnly
        query.equalTo("codeOnly", false)
        query.beginGroup()
        query.contains("nameSearch", search, Case.INSENSITIVE)
        query.or()
        query.contains("citySearch", search, Case.INSENSITIVE)
        query.or()
        query.contains("keywordsSearch", search, Case.INSENSITIVE)
        query.or()
        query.contains("zipcode", search, Case.INSENSITIVE)

        query.endGroup()
        query.sort("sticky")
    }
    return query
}
}
