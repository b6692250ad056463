package com.mirivia.app720

import lib.core.base.data.dao.AppDao

/**
 * Holds the dao that code running inside a transaction uses (CategoryFilter), so that it works on
 * that transaction's Realm.
 */
object AppState {
    @Volatile
    var dao: AppDao? = null
        private set

    fun attachDao(dao: AppDao) {
        this.dao = dao
    }
}
