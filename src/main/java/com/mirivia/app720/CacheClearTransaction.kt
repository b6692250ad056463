/*
 * A Realm transaction run at startup. It deletes external sheets and external-source categories,
 * each cleaned up through CategoryFilter first. It also clears the data and data expiry date on
 * categories that have an expiry date.
 */
package com.mirivia.app720

import lib.core.base.data.dao.AppDao
import app.download.CategoryFilter
import io.realm.Realm
import timber.log.Timber

class CacheClearTransaction(private val dao: AppDao): Realm.Transaction {
	override fun execute(realmTransaction: Realm) {
		// AppState gets a dao over this transaction's Realm before any deletion. The queries below
		// use the constructor's dao instead.
		AppState.attachDao(AppDao(realmTransaction))

		dao.getSheetDao().querySheetExternal().findAll().forEach {
			// cleanUp runs before deleteFromRealm, while the object is still valid.
			CategoryFilter.cleanUp(it)
			it.deleteFromRealm()
		}

		dao.getCategoryDao().queryCategorySourceExternal().findAll().forEach {
			CategoryFilter.cleanUp(it)
			it.deleteFromRealm()
		}

		//reset data
		dao.getCategoryDao().queryCategoryChildrenTypeHadesWithDataExpiredDate().findAll().also {
			Timber.tag("Hades").d("queryCategoryChildrenTypeHadesWithDataExpiredDate: ${it.size}")
		}.forEach {
			it.setData(null)
			it.setDataExpiredDate(null)
		}

		dao.getCategoryDao().queryCategoryWithDataExpiredDate().findAll().forEach {
			it.setData(null)
			it.setDataExpiredDate(null)
		}
	}
}
