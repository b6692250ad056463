package com.mirivia.app720.helper

import io.realm.Realm
import lib.core.base.data.dao.AppDao

object ThreadHelper {
    /**
     * Opens the default Realm on the calling thread (migrating it if needed), runs block with an
     * AppDao over it, then closes it.
     */
    fun withDao(block: (AppDao) -> Unit) {
        val realm = Realm.getDefaultInstance()
        try {
            block(AppDao(realm))
        } finally {
            realm.close()
        }
    }
}
