/*
 * Sets up the app process at startup. On API 20 and lower it first asks Google Play services to
 * update the security provider, then initializes Fresco, the preference manager, Realm with a
 * chained schema migration, OneSignal push and Joda time. After Realm is configured it opens a
 * dao, wipes the cache directory when no AppData row exists, runs CacheClearTransaction, and
 * finally removes legacy database files and folders. The preference manager is shared state: the
 * migration and the legacy cleanup both flag a full update through it, so it has to be assigned
 * before any Realm is opened.
 */
package com.mirivia.app720

import android.content.Intent
import android.os.Build
import android.os.Environment
import androidx.multidex.MultiDexApplication
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.android.gms.security.ProviderInstaller
import com.mirivia.app720.helper.ThreadHelper
import com.mirivia.app720.notification.handler.NotificationHandler
import com.onesignal.OneSignal
import core.base.app.model.AppData
import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmMigration
import java.io.File
import java.util.Date
import net.danlew.android.joda.JodaTimeAndroid
import timber.log.Timber

class AppApplication: MultiDexApplication(), ProviderInstaller.ProviderInstallListener {
	companion object {
		/**
		 * Name of the Realm file in the app's files directory. Changing it makes Realm open a
		 * different, empty file and leaves the migrated data behind.
		 */
		private const val REALM_FILE_NAME = "app360.realm"
	}

	/**
	 * Assigned early in onCreate, before Realm.init. The migration and deleteOldDatabaseFiles both
	 * call setNeedsFullUpdate on it, so reading it any earlier throws
	 * UninitializedPropertyAccessException.
	 */
	lateinit var myPreferenceManager: AppPreferenceManager

	enum class Mode {
		normal,
		modecollecto
	}

	override fun onProviderInstalled() {
	}

	override fun onProviderInstallFailed(requestCode: Int, intent: Intent?) {
	}

	/**
	 * Removes the legacy database files and cached folders. When the legacy database existed, a full update is requested.
	 */
	private fun deleteOldDatabaseFiles() {
		// Only the main legacy file flags a full update. The -shm and -wal companions below are
		// deleted without setting the flag, even when the main file is already gone.
		getDatabasePath("App360").let {
			if (it.exists()) {
				myPreferenceManager.setNeedsFullUpdate(true)
				it.deleteRecursively()
			}
		}

		getDatabasePath("App360-shm").let {
			if (it.exists()) {
				it.deleteRecursively()
			}
		}

		getDatabasePath("App360-wal").let {
			if (it.exists()) {
				it.deleteRecursively()
			}
		}

		// The logo and tmp folders are removed on every launch, and nothing happens when they
		// don't exist.
		File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "logo").let {
			it.deleteRecursively()
		}

		File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "tmp").let {
			it.deleteRecursively()
		}
	}

	override fun onCreate() {
		super.onCreate()

		// The asynchronous provider update runs only on API levels 20 and lower. Any exception it
		// throws is logged under its own tag, and startup continues.
		if (Build.VERSION.SDK_INT <= 20) {
			try {
				ProviderInstaller.installIfNeededAsync(applicationContext, this)
			} catch (e1: Exception) {
				Timber.tag("ProviderInstaller").e(e1)
			}
		}

		// Fresco is initialized before any of its image views can be inflated.
		Fresco.initialize(this)

		myPreferenceManager = AppPreferenceManager(applicationContext)

		myPreferenceManager.initialize()

		// Realm.init must come before the configuration is built. The migration does not run here.
		// It runs when a Realm with this configuration is first opened, which is why
		// myPreferenceManager is already set by then.
		Realm.init(this)
		RealmConfiguration.Builder().let {
			it.name(REALM_FILE_NAME)
			// Realm compacts the file when it is first opened, using its default size condition.
			it.compactOnLaunch()
			it.schemaVersion(29L)
			it.migration(object: RealmMigration {
				override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
					// oldVersion is redeclared as a var so that each block can increment it. The
					// ifs then run as a chain: a file at version 25 runs steps 25, 26, 27 and 28
					// in that order, and a file at version 0 runs every step.
					var oldVersion = oldVersion
					val schema = realm.schema

					if (oldVersion == 0L) {
						schema.get("Message")!!.let {
							it.removeField("deleted")
							oldVersion++
						}
					}

					// Message.id becomes a String primary key
					if (oldVersion == 1L) {
						schema.get("Message")!!.let {
							// Order matters here. The transform fills id_new before it is made
							// required and a primary key, and the old primary key is dropped
							// before its field is removed. Converting distinct ids to text keeps
							// them unique, so 7 and 42 become "7" and "42".
							it.addField("id_new", String::class.java)
								.addField("logType", String::class.java, FieldAttribute.REQUIRED)
								.transform(Migration1MessageIdMigration)
								.removePrimaryKey()
								.removeField("id")
								.renameField("id_new", "id")
								.setRequired("id", true)
								.addPrimaryKey("id")
							oldVersion++
						}
					}

					if (oldVersion == 2L) {
						schema.get("Message")!!.let {
							// The old value is copied as text into a required field, which then
							// takes the old name. Readers of buttonLinkId therefore see a String
							// from now on.
							it.addField("buttonLinkId_new", String::class.java, FieldAttribute.REQUIRED)
								.transform(Migration2ButtonLinkIdMigration)
								.removeField("buttonLinkId")
								.renameField("buttonLinkId_new", "buttonLinkId")
							oldVersion++
						}
					}

					if (oldVersion == 3L) {
						// Step 3 creates MessageState with a required String primary key and a
						// seen flag. It also resets the preference update time and flags a full
						// update through myPreferenceManager.
						schema.create("MessageState").let {
							it.addField("id", String::class.java, FieldAttribute.REQUIRED, FieldAttribute.PRIMARY_KEY)
								.addField("seen", Boolean::class.javaPrimitiveType!!, FieldAttribute.REQUIRED)
						}

						schema.get("AppPreferences")!!.let {
							it.transform(Migration3ResetLastUpdateTime)
						}

						myPreferenceManager.setNeedsFullUpdate(true)

						oldVersion++
					}

					// Steps 4, 5, 14, 20 and 24 change no schema. They only set
					// lastUpdateTimeInSeconds to 0 on AppPreferences.
					if (oldVersion == 4L) {
						schema.get("AppPreferences")!!.let {
							it.transform(Migration4ResetLastUpdateTime)
						}

						oldVersion++
					}

					if (oldVersion == 5L) {
						schema.get("AppPreferences")!!.let {
							it.transform(Migration5ResetLastUpdateTime)
						}

						oldVersion++
					}

					if (oldVersion == 6L) {
						schema.get("Message")!!.let {
							it.addField("imageUriHi", String::class.java, FieldAttribute.REQUIRED).transform(Migration6ImageUriHiDefault)
						}
						oldVersion++
					}

					if (oldVersion == 7L) {
						schema.get("Message")!!.let {
							// A file that already passed step 6 has imageUriHi, and adding the
							// field again would fail. Only files without it get the field here.
							if (!it.hasField("imageUriHi")) {
								it.addField("imageUriHi", String::class.java, FieldAttribute.REQUIRED).transform(Migration7ImageUriHiDefault)
							}
						}

						schema.get("AppPreferences")!!.let {
							it.transform(Migration7ResetLastUpdateTime)
						}

						oldVersion++
					}

					if (oldVersion == 8L) {
						schema.get("Sheet")!!.let {
							// hiddenFromAgenda is required and indexed, and the transform sets it
							// to false on every existing Sheet.
							it.addField("hiddenFromAgenda", Boolean::class.javaPrimitiveType!!, FieldAttribute.REQUIRED).addIndex("hiddenFromAgenda").transform(Migration8HiddenFromAgendaDefault)
						}

						schema.get("AppPreferences")!!.let {
							// All three fields are required, so they are added first and then
							// filled from defaults by Migration8AgendaStyleDefaults, which also
							// resets the update time.
							it.addField("categoriesStyle", String::class.java, FieldAttribute.REQUIRED)
								.addField("headerStyle", String::class.java, FieldAttribute.REQUIRED)
								.addField("widgetAgendaActive", Boolean::class.javaPrimitiveType!!, FieldAttribute.REQUIRED)
								.transform(Migration8AgendaStyleDefaults)
						}

						oldVersion++
					}

					if (oldVersion == 9L) {
						// The reset runs only when AppConfig.appInstance is set, but the version
						// advances either way. A skipped reset is therefore never retried.
						if (AppConfig.appInstance != null) {
							schema.get("AppPreferences")!!.let {
								it.transform(Migration9ResetLastUpdateTime)
							}
						}

						oldVersion++
					}

					if (oldVersion == 10L) {
						// SheetOccurrence has to exist before Sheet gets its occurrences list
						// below, because that list points at this class.
						schema.create("SheetOccurrence").let {
							it.addField("id", String::class.java, FieldAttribute.REQUIRED)
								.addField("dateStart", Date::class.java, FieldAttribute.INDEXED, FieldAttribute.REQUIRED)
								.addField("dateEnd", Date::class.java, FieldAttribute.INDEXED, FieldAttribute.REQUIRED)
								.addField("timeStart", String::class.java)
								.addField("timeEnd", String::class.java)
						}

						schema.get("Sheet")!!.let {
							// The time fields move off Sheet, and each index is removed before its
							// field. Old values are not copied, so every existing Sheet starts
							// with an empty occurrences list.
							it.removeIndex("isStartTimeAvailable")
							it.removeField("isStartTimeAvailable")
							it.removeIndex("timeStart")
							it.removeField("timeStart")
							it.removeIndex("timeEnd")
							it.removeField("timeEnd")
							it.addRealmListField("occurrences", schema.get("SheetOccurrence")!!)
						}

						schema.get("AppPreferences")!!.let {
							it.addField("agendaGroup", String::class.java, FieldAttribute.REQUIRED).transform(Migration10AgendaGroupDefault)
						}

						oldVersion++
					}

					if (oldVersion == 11L) {
						// Fields added without REQUIRED are nullable and start out null, so they
						// need no transform. The same holds for the String and Date additions in
						// later steps.
						schema.get("Category")!!.let {
							it.addField("restrictedDateStart", Date::class.java).addField("restrictedDateEnd", Date::class.java)
						}

						schema.get("Favorite")!!.let {
							it.addField("sheetOccurrenceId", String::class.java)
						}

						schema.get("AppPreferences")!!.let {
							it.transform(Migration11ResetLastUpdateTime)
						}

						oldVersion++
					}

					if (oldVersion == 12L) {
						schema.get("Sheet")!!.let {
							it.addField("buttonMapProvider", String::class.java)
						}

						schema.get("AppPreferences")!!.let {
							it.transform(Migration12ResetLastUpdateTime)
						}

						oldVersion++
					}

					if (oldVersion == 13L) {
						schema.get("Category")!!.let {
							it.addField("mapProvider", String::class.java)
						}

						schema.get("AppPreferences")!!.let {
							it.transform(Migration13ResetLastUpdateTime)
						}

						oldVersion++
					}

					if (oldVersion == 14L) {
						schema.get("AppPreferences")!!.let {
							it.transform(Migration14ResetLastUpdateTime)
						}

						oldVersion++
					}

					if (oldVersion == 15L) {
						schema.get("Category")!!.let {
							// mapShowRoute starts as true for existing categories. Every other
							// Boolean flag added in this chain starts as false.
							it.addField("mapShowRoute", Boolean::class.javaPrimitiveType!!, FieldAttribute.REQUIRED).transform(Migration15MapShowRouteDefault)
						}

						schema.get("AppPreferences")!!.let {
							it.transform(Migration15ResetLastUpdateTime)
						}

						oldVersion++
					}

					if (oldVersion == 16L) {
						schema.get("Category")!!.let {
							it.addField("gpxColor", String::class.java)
						}

						schema.get("Sheet")!!.let {
							it.addField("buttonGpxColor", String::class.java)
						}

						schema.get("AppPreferences")!!.let {
							it.transform(Migration16ResetLastUpdateTime)
						}

						oldVersion++
					}

					if (oldVersion == 17L) {
						schema.get("AppPreferences")!!.let {
							it.addField("userConnectionRequired", Boolean::class.javaPrimitiveType!!, FieldAttribute.REQUIRED).transform(Migration17UserConnectionDefault)
						}

						oldVersion++
					}

					if (oldVersion == 18L) {
						schema.get("Sheet")!!.let {
							it.addField("mapPinColor", String::class.java)
						}

						schema.get("AppPreferences")!!.let {
							it.transform(Migration18ResetLastUpdateTime)
						}

						oldVersion++
					}

					if (oldVersion == 19L) {
						schema.get("Category")!!.let {
							it.addField("mapOpenDirectly", Boolean::class.javaPrimitiveType!!, FieldAttribute.REQUIRED).transform(Migration19MapOpenDirectlyDefault)
						}

						oldVersion++
					}

					if (oldVersion == 20L) {
						schema.get("AppPreferences")!!.let {
							it.transform(Migration20ResetLastUpdateTime)
						}

						oldVersion++
					}

					if (oldVersion == 21L) {
						schema.get("AppPreferences")!!.let {
							it.addField("hadesComId", String::class.java)
							it.transform(Migration21ResetLastUpdateTime)
						}

						schema.get("Category")!!.let {
							it.addField("hadesCatId", String::class.java)
						}

						oldVersion++
					}

					if (oldVersion == 22L) {
						schema.get("AppPreferences")!!.let {
							it.transform(Migration22ResetLastUpdateTime)
						}

						schema.get("Category")!!.let {
							it.addField("dataHadesExpiredDate", Date::class.java)
						}

						oldVersion++
					}

					if (oldVersion == 23L) {
						schema.get("AppPreferences")!!.let {
							it.transform(Migration23ResetLastUpdateTime)
						}

						schema.get("SheetFile")!!.let {
							it.addField("open", Boolean::class.javaPrimitiveType!!, FieldAttribute.REQUIRED).transform(Migration23OpenDefault)
						}

						oldVersion++
					}

					if (oldVersion == 24L) {
						schema.get("AppPreferences")!!.let {
							it.transform(Migration24ResetLastUpdateTime)
						}

						oldVersion++
					}

					if (oldVersion == 25L) {
						schema.get("AppPreferences")!!.let {
							// The transform only resets the update time, so each existing row's
							// userConnectionDomains list starts empty.
							it.addRealmListField("userConnectionDomains", String::class.java).transform(Migration25ResetLastUpdateTime)
						}

						oldVersion++
					}

					if (oldVersion == 26L) {
						schema.get("Sheet")!!.let {
							it.addField("addressesHidden", Boolean::class.javaPrimitiveType!!).transform(Migration26AddressesHiddenDefault)
						}

						schema.get("AppPreferences")!!.let {
							it.transform(Migration26ResetLastUpdateTime)
						}

						oldVersion++
					}

					if (oldVersion == 27L) {
						schema.get("Category")!!.let {
							it.addField("hadesIsEvents", Boolean::class.javaPrimitiveType!!).transform(Migration27HadesIsEventsDefault)
						}

						schema.get("AppPreferences")!!.let {
							it.transform(Migration27ResetLastUpdateTime)
						}

						oldVersion++
					}

					// This is the last step, and it does not increment oldVersion. A new step 29
					// block would only match if this block incremented it, and schemaVersion would
					// also have to rise to 30.
					if (oldVersion == 28L) {
						schema.get("Sheet")!!.let {
							it.addField("buttonActionLinkId", String::class.java)
						}

						schema.get("AppPreferences")!!.let {
							it.transform(Migration28ResetLastUpdateTime)
						}
					}
				}
			})
			// From here on, Realm opens this file name, version and migration by default.
			Realm.setDefaultConfiguration(it.build())
		}

		// OneSignal Initialization
		val oneSignalBuilder = OneSignal.startInit(this)
		oneSignalBuilder.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
		// The handler receives the preference manager, so the manager must be created first.
		oneSignalBuilder.setNotificationOpenedHandler(NotificationHandler(applicationContext, myPreferenceManager))
		// The push subscription is kept when the user turns notifications off.
		oneSignalBuilder.unsubscribeWhenNotificationsAreDisabled(false)
		// init() applies the builder options, so all settings must be made before this call.
		oneSignalBuilder.init()

		JodaTimeAndroid.init(this)

		ThreadHelper.withDao { dao ->
			if (dao.getRealm().where(AppData::class.java).count() == 0L) {
				// The whole cacheDir is deleted only when the Realm holds no AppData row.
				cacheDir.let {
					it.deleteRecursively()
				}
			}

			// executeTransaction runs CacheClearTransaction synchronously. It commits on return,
			// or cancels all of its changes if it throws.
			dao.getRealm().executeTransaction(CacheClearTransaction(dao))
		}

		// This runs last, after Realm is set up, and it relies on myPreferenceManager for the
		// full-update flag.
		deleteOldDatabaseFiles()
	}
}
