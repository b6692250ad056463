/*
 * Runs the app's main screen: a toolbar, a navigation drawer and one fragment container. The
 * container's back stack decides the toolbar's navigation icon, title, action items and
 * orientation. App preferences come from Realm through getPreferences and are cached while the
 * Realm object stays valid. They supply the colors, the feature flags and the app name. A link
 * type and value arrive through intents or saved state. openLink opens the matching screen when
 * its target exists, otherwise it stores the link as pending and replays it once an app update
 * reports SUCCESS_UPDATE. Between onStart and onStop, four async Realm queries keep the cart badge
 * and three drawer items in line with the data.
 */
package com.mirivia.app720.app

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.mirivia.app720.AppUpdateState
import com.mirivia.app720.AppApplication
import com.mirivia.app720.app.features.agenda.AgendaFragment
import com.mirivia.app720.app.features.audio.AudioController
import com.mirivia.app720.app.features.audio.FloatingAudioView
import com.mirivia.app720.app.features.catalog.CatalogFragment
import com.mirivia.app720.app.features.geofence.GeofenceViewModel
import com.mirivia.app720.app.features.login.LoginFragment
import com.mirivia.app720.app.features.main.MainPresenter
import com.mirivia.app720.app.features.main.MainPresenterImpl
import com.mirivia.app720.app.features.search.SearchFragment
import com.mirivia.app720.app.features.sheet.SheetFragment
import com.mirivia.app720.app.features.sheet.gallery.GalleryFragment
import com.mirivia.app720.app.features.shop.ShopFragment
import com.mirivia.app720.app.features.video.VideoFragment
import com.mirivia.app720.app.features.web.WebFragment
import com.mirivia.app720.app.features.widgets.WidgetsFragment
import com.mirivia.app720.app.screen.ShareableScreen
import com.mirivia.app720.app.screen.TitledScreen
import com.mirivia.app720.apps.AppsActivity
import com.mirivia.app720.base.AppConstants
import com.mirivia.app720.base.BackPressHandler
import com.mirivia.app720.base.BaseActivity
import com.mirivia.app720.extensions.hideKeyboard
import com.mirivia.app720.extensions.setBadgeCount
import com.mirivia.app720.features.fix.ViewPagerFixed
import com.mirivia.app720.helper.CallHelper
import com.mirivia.app720.helper.PaymentHelper
import com.mirivia.app720.navigation.link.types.LinkTypes
import com.mirivia.app720.util.ThemeColors
import com.mirivia.tribe_bnb.R
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.afollestad.materialdialogs.MaterialDialog
import data.realm.core.model.AppPreferences
import data.realm.core.model.CartItem
import com.mirivia.db.entities.Sheet
import data.realm.core.model.SurveyQuestion
import data.realm.core.util.isAvailable
import app.download.AppPreferenceQueries.queryAppPreferences
import data.realm.core.util.validItems
import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmResults
import timber.log.Timber
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Registering as the back stack listener makes onBackStackChanged rerun on every push and pop.
 * Registering as the drawer listener routes every drawer menu tap to onNavigationItemSelected.
 */
class AppActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener,
    NavigationView.OnNavigationItemSelectedListener {


    /**
     * Dismissed in onStop when it has been set, so no dialog outlives the visible activity.
     */
    private var fragmentDialog: MaterialDialog? = null
    /**
     * Cached preferences row. getPreferences reuses it only while isValid() holds and otherwise
     * queries Realm again. setAppPreferences can also replace it directly.
     */
    private var appPreferences: AppPreferences? = null
    /**
     * Set from outside through setAudioController. onCreate attaches it to the floating audio view
     * only if it is already non-null at that point. onDestroy releases it.
     */
    private var audioController: AudioController? = null
    /**
     * Assigned in onCreate before any other method can use it. Its drawer-open callback hides the
     * keyboard.
     */
    lateinit var actionBarDrawerToggle: ActionBarDrawerToggle
    /**
     * The drawer items from here down are lateinit and assigned in onCreate. The observe*
     * listeners write their visibility, so those listeners must not start before onCreate; onStart
     * satisfies this.
     */
    lateinit var menuItemDrawerWidgetSurvey: MenuItem
    lateinit var menuEstablishment: MenuItem
    lateinit var menuItemInfoApp: MenuItem
    lateinit var menuItemLang: MenuItem
    lateinit var menuItemGameResults: MenuItem
    /**
     * Holds the link type and value that openLink could not open when called with pending = true.
     * A later link that also fails overwrites it. It is replayed once and cleared on
     * SUCCESS_UPDATE.
     */
    private var pendingLink: Pair<String, String?>? = null
    /**
     * The last link that openLink actually opened, paired with linkValue. Both go into the saved
     * state so that onCreate can tell a repeated intent link from a new one.
     */
    private var linkType: String? = null
    private var linkValue: String? = null
    /**
     * Set only in the first mode branch of onCreate. The drawer user items call it with a safe
     * call, so they do nothing while it is null.
     */
    private var userLifecycle: UserApp360Lifecycle? = null
    private var appUpdateLifecycle: App360UpdateLifecycle? = null
    /**
     * The live result sets are kept so each observe* method and onStop can remove their listeners.
     * They are Realm results, not LiveData.
     */
    private var surveyQuestionsLiveData: RealmResults<SurveyQuestion>? = null
    private var sheetsAboutLiveData: RealmResults<Sheet>? = null
    private var cartItemsLiveData: RealmResults<CartItem>? = null
    private var gamesLiveData: RealmResults<Sheet>? = null
    /**
     * The action bar items stay null until onCreateOptionsMenu runs, which can come after onCreate
     * and onStart. For that reason every access uses a safe call.
     */
    private var searchMenuItem: MenuItem? = null
    private var cartMenuItem: MenuItem? = null
    private var qrCodeMenuItem: MenuItem? = null
    private var shareMenuItem: MenuItem? = null
    private var callMenuItem: MenuItem? = null

    /**
     * Created with the activity at construction. attach runs in onCreate and detach runs in
     * onDestroy.
     */
    private val appPresenter: MainPresenter = MainPresenterImpl(this)

    /**
     * Each formatter is built on first access with the default locale of that moment, then reused.
     * The getters at the end of the class expose the first three.
     */
    private val dateTimeFormatLazy: Lazy<DateFormat> = lazy { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()) }
    private val dateFormatLazy: Lazy<DateFormat> = lazy { SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()) }
    private val timeFormatLazy: Lazy<DateFormat> = lazy { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    private val dayFormatLazy: Lazy<SimpleDateFormat> = lazy { SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()) }
    private val dayTimeFormatLazy: Lazy<SimpleDateFormat> = lazy { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()) }
    /**
     * Public locale-dependent long and medium date styles, also created lazily on first read.
     */
    val dateFormatLong: DateFormat by lazy { DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()) }
    val dateFormatMedium: DateFormat by lazy { DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Recharge les préférences de l'app
        getPreferences()

        // The layout must be set before any findViewById below, because each of those lookups
        // expects these views to exist.
        setContentView(R.layout.activity_app)

        appPresenter.attach(this)
        setSupportActionBar(findViewById(R.id.toolbar))
        // The built-in title is hidden because textViewToolbarTitle shows the app name instead.
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        val titleToolbar = findViewById<TextView>(R.id.textViewToolbarTitle)
        titleToolbar.text = getPreferences().appName

        findViewById<FloatingAudioView>(R.id.floatingAudioView).setup(this)

        // Only a controller set before onCreate gets attached here. A controller set later through
        // setAudioController is not attached by this method.
        if (audioController != null) {
            audioController!!.attachView(findViewById(R.id.floatingAudioView))
        }

        appManager.start()

        // Adding the initial fragment below without addToBackStack does not fire this listener.
        // onStart calls onBackStackChanged directly to sync the toolbar.
        supportFragmentManager.addOnBackStackChangedListener(this)

        // The container is already filled after recreation, because the FragmentManager restores
        // the previous fragment. Replacing it then would discard the restored screen, so the
        // widgets screen is added only on first creation.
        if (supportFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.fragment_container, WidgetsFragment(), WidgetsFragment.TAG)
            transaction.commit()
        }


        val colorPrimary = ThemeColors.primaryColor(getPreferences())
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(colorPrimary)

        findViewById<NavigationView>(R.id.navigationView).setNavigationItemSelectedListener(this)

        // The drawer header takes the same primary color as the toolbar.
        findViewById<NavigationView>(R.id.navigationView).getHeaderView(0)
            .setBackgroundColor(colorPrimary)

        findViewById<NavigationView>(R.id.navigationView).menu.run {
            findItem(R.id.menu_change_establishment).run {
                this.isVisible = true
                // The drawable is tinted with a fixed color in SRC_ATOP mode, which keeps its
                // alpha shape and replaces its color.
                icon.current.setColorFilter(
                    Color.parseColor("#3DC000"),
                    PorterDuff.Mode.SRC_ATOP
                )
            }
            findItem(R.id.share_app).isVisible =
                "http://share.example/app".isNotBlank()
            menuEstablishment = findItem(R.id.menu_establishment)
            menuItemInfoApp = findItem(R.id.info_app)
            // run returns the item itself after tinting its icon, so the field gets the MenuItem
            // and not the tint result.
            menuItemDrawerWidgetSurvey = findItem(R.id.menu_survey).run {
                icon.setColorFilter(
                    Color.parseColor("#FF9F00"),
                    PorterDuff.Mode.SRC_ATOP
                )
                this
            }
            menuItemLang = findItem(R.id.menu_lang)
            menuItemGameResults = findItem(R.id.menu_game_results).apply {
                // mutate gives this item its own drawable state, so the tint does not spread to
                // other users of the same icon resource.
                icon.mutate().setColorFilter(
                    ContextCompat.getColor(this@AppActivity, R.color.game_pink),
                    PorterDuff.Mode.SRC_ATOP
                )
            }
        }



        // The toggle ties the drawer to the toolbar's hamburger icon. Its onDrawerOpened override
        // also hides the soft keyboard when the drawer opens.
        actionBarDrawerToggle = object : ActionBarDrawerToggle(
            this,
            findViewById(R.id.drawerLayout),
            findViewById(R.id.toolbar),
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        ) {
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)

                this@AppActivity.hideKeyboard()
            }
        }

        findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(actionBarDrawerToggle)

        // The drawer indicator must be enabled before syncState, which redraws the icon to match
        // the drawer's current open or closed state.
        supportActionBar!!.setHomeButtonEnabled(true)
        actionBarDrawerToggle.setDrawerIndicatorEnabled(true)
        actionBarDrawerToggle.syncState()
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)

        // Mode de l'application selon la saveur de build
        if ("normal" == AppApplication.Mode.normal.name) {
            UserApp360Lifecycle(this).also {
                userLifecycle = it
                lifecycle.addObserver(it)
            }
        } else if ("normal" == AppApplication.Mode.modecollecto.name) {
            appPresenter.initCollectoMode(this@AppActivity)
        }

        // The update observer is registered in every mode. Its reference is kept because
        // onAppUpdateStateChanged and getAppUpdateLifecycle use it.
        lifecycle.addObserver(App360UpdateLifecycle(this).apply {
            appUpdateLifecycle = this
        })

        lifecycle.addObserver(CronLifecycle(this))

        // Geofence ViewModel
        object : ViewModelProvider.Factory {
            // The factory builds the GeofenceViewModel with this activity. The returned instance
            // is not stored; the call only makes sure the view model exists in this activity's
            // ViewModelStore.
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                if (modelClass.isAssignableFrom(GeofenceViewModel::class.java)) {
                    @Suppress("UNCHECKED_CAST")
                    return GeofenceViewModel(this@AppActivity) as T
                }
                throw IllegalArgumentException("Unknown ViewModel class")
            }
        }.let { ViewModelProvider(this, it).get(GeofenceViewModel::class.java) }

        // Both values are null on first creation and hold the last opened link after recreation.
        linkType = savedInstanceState?.getString(AppConstants.EXTRA_LINK_TYPE)
        linkValue = savedInstanceState?.getString(AppConstants.EXTRA_LINK_VALUE)
        val newItemId: String? = intent?.getStringExtra(AppConstants.EXTRA_LINK_TYPE)
        val newItemTitle: String? = intent?.getStringExtra(AppConstants.EXTRA_LINK_VALUE)

        if (newItemId != null) {
            // Same link as the saved state: drop it from the intent
            if (newItemId == linkType && newItemTitle == linkValue) {
                // A matching saved link was already opened before recreation. Removing the extras
                // stops handleIntent from opening it again. Example: intent sheet/"42" and saved
                // sheet/"42" means the extras are removed, handleIntent reads a null type and
                // opens nothing.
                intent.removeExtra(AppConstants.EXTRA_LINK_TYPE)
                intent.removeExtra(AppConstants.EXTRA_LINK_VALUE)
            }
        }

        // Runs after the duplicate check so only a new link reaches openLink.
        handleIntent(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present
        menuInflater.inflate(R.menu.actions, menu)

        searchMenuItem = menu.findItem(R.id.action_search)
        val cartGroupMenuItem = menu.findItem(R.id.action_cart)
        // The cart item gets a custom view with a badge. Clicks on a custom action view do not
        // reach onOptionsItemSelected, so the listener at the next step opens the cart.
        cartGroupMenuItem.actionView = LayoutInflater.from(this)
            .inflate(R.layout.tab_number, null)

        // mutate keeps the later tint from applyToolbarColors off the shared cart drawable.
        cartGroupMenuItem.actionView!!.findViewById<ImageView>(R.id.background_tab)
            .setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action_cart)!!.mutate())

        cartGroupMenuItem.actionView!!.setOnClickListener {
            AppNavigator.openCart(this)
        }

        cartGroupMenuItem.actionView?.findViewById<TextView>(R.id.notif_count)?.apply {
            // Sums the current quantities; for example, items with quantities 2 and 3 give a badge
            // of 5. This shows 0 while the cart query has not been created yet.
            setBadgeCount(cartItemsLiveData?.sumBy { it.quantity } ?: 0)
        }


        cartMenuItem = cartGroupMenuItem
        qrCodeMenuItem = menu.findItem(R.id.action_qrcode)
        shareMenuItem = menu.findItem(R.id.action_share)
        callMenuItem = menu.findItem(R.id.action_call)
        // Visibility and colors are applied only after all the item references above are captured.
        // Before that, the safe calls in these methods skip every item.
        updateMenuVisibility()
        applyToolbarColors(getPreferences())

        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Recharge les préférences de l'app
        getPreferences()
        // The new intent is passed straight to handleIntent. The duplicate-link check from
        // onCreate is not run here.
        handleIntent(intent)
    }

    override fun onDestroy() {
        // The presenter is detached and the audio controller released before super.onDestroy tears
        // down the activity.
        appPresenter.detach()
        audioController?.release()
        super.onDestroy()
    }

    private fun handleIntent(intent: Intent?) {
        // The presenter sees every intent first, including null ones, before this method checks
        // the payment URI and the link extras.
        appPresenter.handleIntent(intent)
        intent?.data?.let { uri ->
            if (uri.host == "payment") {
                if (uri.getQueryParameter("status") == "paid") {
                    PaymentHelper.onPaymentSucceeded(this@AppActivity)
                } else {
                    MaterialDialog.Builder(this@AppActivity).run {
                        content(getString(R.string.error))
                        iconRes(R.drawable.ic_error_outline_grey)
                        positiveText(android.R.string.ok)
                    }.show()
                }
            }
        }

        val newItemId: String? = intent?.getStringExtra(AppConstants.EXTRA_LINK_TYPE)
        // A null type, an empty type or the home type opens nothing. The home screen is already
        // the root widgets fragment.
        if (newItemId != null && newItemId.isNotEmpty() && newItemId != LinkTypes.home()) {
            val newItemTitle: String? = intent.getStringExtra(AppConstants.EXTRA_LINK_VALUE)

            // pending = true lets a link whose target is not yet in the database be kept for retry
            // after an update.
            openLink(newItemId, newItemTitle, true)
        }
    }

    /**
     * For sheet, sheetTab, category and event links, a non-null value opens only if the record
     * exists, and events must also pass isAvailable. A null value counts as opened without
     * navigating. Survey links open only when surveys are enabled. Any other type is never opened.
     */
    fun openLink(linkType: String, newItemTitle: String?, pending: Boolean) {
        var linkOpened = false
        // sheet and sheetTab links share one branch and both open through openSheet.
        val menuTabTypeEvent = linkType == LinkTypes.sheet()
                || linkType == LinkTypes.sheetTab()
        when {
            menuTabTypeEvent -> {
                if (newItemTitle != null) {
                    if (database.sheetDao.findById(newItemTitle) != null) {
                        AppNavigator.openSheet(this, newItemTitle, null)
                        linkOpened = true
                    }
                } else {
                    linkOpened = true
                }
            }
            linkType == LinkTypes.category() -> {
                if (newItemTitle != null) {
                    if (database.categoryDao.findById(newItemTitle) != null) {
                        AppNavigator.openCategory(this, newItemTitle)
                        linkOpened = true
                    }
                } else {
                    linkOpened = true
                }
            }
            linkType == LinkTypes.event() -> {
                if (newItemTitle != null) {
                    val event = database.eventDao.queryById(newItemTitle).findFirst()
                    if (event != null && isAvailable(event)) {
                        AppNavigator.openEvent(this, newItemTitle)
                        linkOpened = true
                    }
                } else {
                    linkOpened = true
                }
            }
            linkType == LinkTypes.survey() -> {
                if (getPreferences().isSurveyEnabled) {
                    AppNavigator.openSurvey(this)
                    linkOpened = true
                }
            }
        }

        if (linkOpened) {
            // The linkType parameter shadows the field, so this.linkType is needed to record the
            // opened link for onSaveInstanceState.
            this.linkType = linkType
            linkValue = newItemTitle
        }

        // Example: category "abc" missing from the database with pending = true stores (category,
        // "abc"). The replay after an update uses pending = false, so a second failure drops it.
        if (!linkOpened && pending) {
            pendingLink = linkType to newItemTitle
        }
    }

    fun closeDrawer() {
        findViewById<DrawerLayout>(R.id.drawerLayout)?.run {
            // closeDrawer is only called when the start drawer is actually open.
            if (this.isDrawerOpen(Gravity.START)) {
                closeDrawer(Gravity.START)
            }
        }
    }

    fun setAppPreferences(appPreferences: AppPreferences) {
        // Replaces the cache even if it was still valid, then refreshes the action items from the
        // new flags.
        this.appPreferences = appPreferences
        updateMenuVisibility()
    }

    fun getPreferences(): AppPreferences {
        val current = appPreferences
        // Example: a cached row whose Realm was closed fails isValid(), so the row is read again
        // and stored. If the query finds no row, an IllegalStateException is thrown with
        // preferencesMessage.
        if (current != null && current.isValid()) {
            return current
        }
        val loaded = queryAppPreferences(database.realm)
            .findFirst() ?: throw IllegalStateException(preferencesMessage)
        appPreferences = loaded
        return loaded
    }

    /**
     * Same result as getPreferences, including its exception when no preferences row exists.
     */
    fun getAppConfig() = getPreferences()

    fun getToolbarColor(): Int {
        // Reads the preferences on each call, so it reflects the current cached or reloaded row.
        return ThemeColors.primaryColor(getPreferences())
    }

    override fun onBackStackChanged() {
        // Zero means the root fragment is showing. Any positive count means a child screen has
        // been pushed.
        val backStackCount = supportFragmentManager.backStackEntryCount
        val preferences = getPreferences()
        // Lock drawer if child in backstack
        if (backStackCount > 0) {
            supportActionBar?.setHomeButtonEnabled(false)
            actionBarDrawerToggle.setDrawerIndicatorEnabled(false)
            // Shows the up arrow unless three things all hold: the current screen is
            // LoginFragment, login is required and no current user exists. Example: login screen,
            // login required, no user gives false, so no back arrow is drawn.
            supportActionBar?.setDisplayHomeAsUpEnabled(
                supportFragmentManager.findFragmentById(R.id.fragment_container) !is LoginFragment
                        || !preferences.isLoginRequired
                        || database.userDao.currentUser().findFirst() != null
            )
            actionBarDrawerToggle.syncState()
            // While the indicator is off, a tap on the navigation icon goes through onBackPressed,
            // so the drawer cannot be opened from a child screen.
            actionBarDrawerToggle.setToolbarNavigationClickListener {
                onBackPressed()
            }
        } else {
            supportActionBar?.setHomeButtonEnabled(true)
            actionBarDrawerToggle.setDrawerIndicatorEnabled(true)
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
            actionBarDrawerToggle.syncState()

            findViewById<TextView>(R.id.textViewToolbarTitle).run {
                // The whole app name, from 0 to its length, is bold.
                text = SpannableStringBuilder(preferences.appName).apply {
                    setSpan(StyleSpan(Typeface.BOLD), 0, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }

            // These root visibilities are followed by updateMenuVisibility at the end of this
            // method, which sets them again for the current fragment.
            cartMenuItem?.isVisible = preferences.isCartEnabled
            callMenuItem?.isVisible = preferences.isCallEnabled
            searchMenuItem?.isVisible = preferences.isSearchEnabled
            qrCodeMenuItem?.isVisible = preferences.isQrCodeEnabled
        }

        // The navigation icon is tinted the primary color on a light toolbar and white otherwise.
        // This matches the icon tint in applyToolbarColors.
        findViewById<Toolbar>(R.id.toolbar)
            .navigationIcon
            ?.setColorFilter(
                if (preferences.toolbarStyle == AppPreferences.TOOLBAR_STYLE_LIGHT)
                    ThemeColors.primaryColor(preferences)
                else
                    Color.WHITE,
                PorterDuff.Mode.SRC_ATOP
            )

        // Runs for both branches, so the action items, the title and the orientation always follow
        // the fragment now in the container.
        updateMenuVisibility()
    }

    override fun onBackPressed() {


        // Close drawer if open
        if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(Gravity.START)) {

            // The return makes a back press with the drawer open only close the drawer.
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.START)

            return
        }

        // Widgets - If no fragment back, ask to leave or go to app selection
        if (supportFragmentManager.backStackEntryCount == 0) {

            supportFragmentManager.findFragmentById(R.id.fragment_container).also {
                if (it != null && it is WidgetsFragment) {
                    // A missing pager counts as -1, which means the first tab. Example: the
                    // widgets pager on page 2 selects tab 0 and returns instead of showing the
                    // exit dialog.
                    if ((it.view.findViewById<ViewPagerFixed>(R.id.viewPagerWidgets)?.currentItem
                            ?: -1) > 0) {
                        it.view.findViewById<TabLayout>(R.id.tabLayoutWidgets)?.getTabAt(0)?.select()
                        return
                    }
                }
            }


            // Platform check from the build configuration
            if ("sampleapp" == "papyrus") {
                MaterialDialog.Builder(this).run {
                    title(resources.getString(R.string.dialog_quit_app_content))
                    content(resources.getString(R.string.dialog_quit_app_title))
                    positiveText(resources.getString(R.string.exit))
                    onPositive(MaterialDialog.SingleButtonCallback { _, _ ->
                        finish()
                    })
                    negativeText(resources.getString(android.R.string.cancel))
                    cancelable(true)
                }.show()
            } else {
                // Positive opens the app selection screen with a slide animation and finishes this
                // activity. Negative finishes the activity, and neutral or an outside tap just
                // dismisses the dialog.
                MaterialDialog.Builder(this).run {

                    title(resources.getString(R.string.flavor_name))
                    content(getString(R.string.flavor_platform_back_apps, resources.getString(R.string.flavor_name)))
                    positiveText(resources.getString(R.string.back))
                    onPositive(MaterialDialog.SingleButtonCallback { _, _  ->
                        startActivity(Intent(this@AppActivity, AppsActivity::class.java))
                        overridePendingTransition(
                            R.anim.fragment_slide_right_enter,
                            R.anim.fragment_slide_right_exit
                        )
                        finish()
                    })

                    negativeText(resources.getString(R.string.exit))
                    neutralText(resources.getString(android.R.string.cancel))
                    onNegative(MaterialDialog.SingleButtonCallback { _, _  ->
                        finish()
                    })
                    cancelable(true)
                }.show()
            }
        } else {
            // SheetFragment is matched first, so it pops right away, even if it is also a
            // BackPressHandler, and requestedOrientation is left unchanged.
            when (supportFragmentManager.findFragmentById(R.id.fragment_container)) {
                is SheetFragment -> supportFragmentManager.popBackStack()
                is BackPressHandler -> if (!(supportFragmentManager.findFragmentById(R.id.fragment_container) as BackPressHandler).handleBackPress()) {
                    // The handler returned false, so portrait is forced before popping. The screen
                    // behind then starts in portrait.
                    if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        requestedOrientation =
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
                    supportFragmentManager.popBackStack()
                }
                else -> {
                    if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        requestedOrientation =
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
                    supportFragmentManager.popBackStack()
                }
            }
        }
    }

    /**
     * The system calls this only for configuration changes the activity declares it handles. Other
     * changes recreate the activity. In landscape the toolbar is hidden, and in any other
     * orientation it is shown.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val toolbar = findViewById<Toolbar?>(R.id.toolbar)

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toolbar?.visibility = View.GONE
        } else {
            toolbar?.visibility = View.VISIBLE
        }
    }

    fun getAppUpdateLifecycle() = appUpdateLifecycle

    fun getAppPresenter() = appPresenter

    fun setAudioController(newAudioController: AudioController?) {
        audioController = newAudioController
    }

    fun getAudioController() = audioController

    fun getShareMenuItem() = shareMenuItem

    /**
     * Returns the stored link without clearing it. Only SUCCESS_UPDATE clears it.
     */
    fun getPendingLink() = pendingLink

    fun isCurrentFragment(fragment: Fragment): Boolean {
        // Compares by reference with the fragment now in the container.
        return supportFragmentManager.findFragmentById(R.id.fragment_container) == fragment
    }

    override fun onAppUpdateStateChanged(appUpdateState: AppUpdateState, bytesDownloaded: Long) {
        Timber.tag(logTag).d("AppUpdateState : $appUpdateState")
        when (appUpdateState) {
            AppUpdateState.SUCCESS_DOWNLOAD -> {
                // After a finished download, checking stops and the update is applied. The
                // activity then finishes and restarts the app.
                appUpdateLifecycle?.setChecking(false)
                appUpdateLifecycle?.applyUpdate()
                finish()
                restartApp()
            }
            AppUpdateState.SUCCESS_UPDATE -> {
                // Checking resumes after the update. The pending link is tried once with pending =
                // false and cleared whether or not it opens.
                appUpdateLifecycle?.setChecking(true)
                appUpdateLifecycle?.onUpdated()

                pendingLink?.let {
                    openLink(it.first, it.second, false)
                    pendingLink = null
                }
            }

            else -> appUpdateLifecycle?.setChecking(true)
        }
    }

    /**
     * Progress values are ignored here. Only state changes are acted on.
     */
    override fun onAppUpdateProgress(current: Long, total: Long) {}

    /**
     * In this method the value named passedStatusBarColor is the tint used for every icon, the
     * search hint and the search background, not only the status bar. The light style gives a
     * white toolbar, black text and primary-colored icons. Any other style gives a primary toolbar
     * with white text and white icons.
     */
    fun applyToolbarColors(appPreferences: AppPreferences) {
        val passedStatusBarColor: Int
        val passedTextColor: Int
        val passedToolbarColor: Int

        when {

            appPreferences.toolbarStyle == AppPreferences.TOOLBAR_STYLE_LIGHT -> {


                passedStatusBarColor = ThemeColors.primaryColor(appPreferences)
                passedTextColor = Color.BLACK
                passedToolbarColor = Color.WHITE

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    // On M and later the light status bar flag gives dark status icons on a white
                    // bar. Between Lollipop and M the bar is set to the text color, black,
                    // instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        window.decorView.systemUiVisibility =
                            window.decorView.systemUiVisibility or

                                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        window.statusBarColor = passedToolbarColor
                    } else {
                        window.statusBarColor = passedTextColor
                    }
                }
            }

            else -> {

                passedStatusBarColor = Color.WHITE
                passedTextColor = Color.WHITE
                passedToolbarColor = ThemeColors.primaryColor(appPreferences)



                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.statusBarColor = passedToolbarColor
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // XOR toggles the flag, so it is applied only when the flag is already
                        // set. Without this guard, a bar that lacked the flag would gain it and
                        // get dark icons on a primary background.
                        if (window.decorView.systemUiVisibility == (window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)) {
                            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility xor View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        }
                    }
                }
            }
        }

        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(passedToolbarColor)
        findViewById<Toolbar>(R.id.toolbar).navigationIcon?.setColorFilter(
            passedStatusBarColor,
            PorterDuff.Mode.SRC_ATOP
        )
        findViewById<TextView>(R.id.textViewToolbarTitle).setTextColor(passedTextColor)
        // The search view's background and its inner text, hint, close button and magnifier icon
        // all follow the same colors. They stay consistent when the search view appears in
        // updateMenuVisibility.
        findViewById<SearchView>(R.id.searchViewToolbarSearch).background.setColorFilter(
            passedStatusBarColor,
            PorterDuff.Mode.SRC_ATOP
        )
        findViewById<SearchView>(R.id.searchViewToolbarSearch)
            .findViewById<EditText>(R.id.search_src_text)
            .apply {
                setTextColor(passedTextColor)
                setHintTextColor(passedStatusBarColor)
            }
        findViewById<SearchView>(R.id.searchViewToolbarSearch)
            .findViewById<ImageView>(R.id.search_close_btn)
            .setColorFilter(passedStatusBarColor, PorterDuff.Mode.SRC_ATOP)
        findViewById<SearchView>(R.id.searchViewToolbarSearch)
            .findViewById<ImageView>(R.id.search_mag_icon)
            .setColorFilter(passedStatusBarColor, PorterDuff.Mode.SRC_ATOP)
        searchMenuItem?.icon?.setColorFilter(
            passedStatusBarColor,
            PorterDuff.Mode.SRC_ATOP
        )
        (cartMenuItem?.actionView?.findViewById<View>(R.id.background_tab) as? ImageView)?.setColorFilter(
                passedStatusBarColor,
                PorterDuff.Mode.SRC_ATOP
        )
        qrCodeMenuItem?.icon?.setColorFilter(
            passedStatusBarColor,
            PorterDuff.Mode.SRC_ATOP
        )
        shareMenuItem?.icon?.setColorFilter(
            passedStatusBarColor,
            PorterDuff.Mode.SRC_ATOP
        )
        callMenuItem?.icon?.setColorFilter(
            passedStatusBarColor,
            PorterDuff.Mode.SRC_ATOP
        )
    }


    /**
     * Listeners on the previous result set are removed first, so repeated calls from onStart do
     * not stack listeners.
     */
    fun observeCartItems() {

        cartItemsLiveData?.removeAllChangeListeners()

        cartItemsLiveData = database.cartDao
            .items()
            .findAllAsync().also {
                // The async query calls this listener once its results first load and again on
                // every later change. The badge counts only items that validItems keeps, while
                // onCreateOptionsMenu sums every loaded item.
                it.addChangeListener(object : OrderedRealmCollectionChangeListener<RealmResults<CartItem>> {
                    override fun onChange(cartItems: RealmResults<CartItem>, changeSet: OrderedCollectionChangeSet?) {
                        cartMenuItem?.actionView
                            ?.findViewById<TextView>(R.id.notif_count)
                            ?.apply {
                                setBadgeCount(validItems(cartItems).sumBy { item -> item.quantity })
                            }
                    }
                })
            }
    }

    fun observeSheetsAbout() {
        sheetsAboutLiveData?.removeAllChangeListeners()

        sheetsAboutLiveData = database.sheetDao.sheetsAbout()
            .findAllAsync().also {
                it.addChangeListener(object : OrderedRealmCollectionChangeListener<RealmResults<Sheet>> {
                    override fun onChange(sheetsAbout: RealmResults<Sheet>, changeSet: OrderedCollectionChangeSet?) {
                        // The app info drawer item is shown only while at least one about sheet
                        // exists.
                        menuItemInfoApp.isVisible = sheetsAbout.size > 0
                    }
                })
            }
    }

    fun observeSurveys() {
        surveyQuestionsLiveData?.removeAllChangeListeners()

        surveyQuestionsLiveData = database.surveyDao.questions()
            .findAllAsync().also {
                it.addChangeListener(object : OrderedRealmCollectionChangeListener<RealmResults<SurveyQuestion>> {
                    override fun onChange(surveyQuestions: RealmResults<SurveyQuestion>, changeSet: OrderedCollectionChangeSet?) {
                        // The survey drawer item is shown only while at least one survey question
                        // exists.
                        menuItemDrawerWidgetSurvey.isVisible = surveyQuestions.size > 0
                    }
                })
            }
    }

    fun observeGames() {
        gamesLiveData?.removeAllChangeListeners()
        gamesLiveData = database.sheetDao.games()
            .findAllAsync().also {
                it.addChangeListener(object : OrderedRealmCollectionChangeListener<RealmResults<Sheet>> {
                    override fun onChange(games: RealmResults<Sheet>, changeSet: OrderedCollectionChangeSet?) {
                        // The game results item is shown only while at least one game sheet
                        // exists.
                        menuItemGameResults.run { isVisible = games.size > 0 }
                    }
                })
            }
    }


    override fun onStart() {
        super.onStart()
        // The observers start here, after onCreate has assigned the lateinit drawer items their
        // listeners write to.
        observeCartItems()
        observeSheetsAbout()
        observeSurveys()
        observeGames()
        // Syncs the toolbar with the current back stack, including the initial or restored state,
        // which fires no change event.
        onBackStackChanged()
    }

    override fun onStop() {
        // Removing listeners stops the Realm callbacks from changing the menu while the activity
        // is stopped. onStart registers them again.
        cartItemsLiveData?.removeAllChangeListeners()
        sheetsAboutLiveData?.removeAllChangeListeners()
        surveyQuestionsLiveData?.removeAllChangeListeners()
        gamesLiveData?.removeAllChangeListeners()
        fragmentDialog?.dismiss()
        super.onStop()
    }

    /**
     * A table per fragment type. Example: WidgetsFragment with call enabled, search disabled and
     * QR enabled shows call and QR and hides cart, search and share. None of these branches shows
     * the share item.
     */
    fun updateMenuVisibility() {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        when {
            currentFragment is ShopFragment -> {
                cartMenuItem?.isVisible = false
                callMenuItem?.isVisible = false
                searchMenuItem?.isVisible = getPreferences().isSearchEnabled
                qrCodeMenuItem?.isVisible = false
                shareMenuItem?.isVisible = false
            }
            currentFragment is WidgetsFragment -> {
                cartMenuItem?.isVisible = false
                callMenuItem?.isVisible = getPreferences().isCallEnabled
                searchMenuItem?.isVisible = getPreferences().isSearchEnabled
                qrCodeMenuItem?.isVisible = getPreferences().isQrCodeEnabled
                shareMenuItem?.isVisible = false
            }
            currentFragment is CatalogFragment ||
                    currentFragment is SheetFragment -> {

                cartMenuItem?.isVisible = getPreferences().isCartEnabled
                callMenuItem?.isVisible = false
                searchMenuItem?.isVisible = getPreferences().isSearchEnabled
                qrCodeMenuItem?.isVisible = false
                shareMenuItem?.isVisible = false

            }
            currentFragment is AgendaFragment -> {
                cartMenuItem?.isVisible = false
                callMenuItem?.isVisible = false
                searchMenuItem?.isVisible = getPreferences().isSearchEnabled
                qrCodeMenuItem?.isVisible = false
                shareMenuItem?.isVisible = false
            }
            // The gallery branch leaves the share item's visibility as it was.
            currentFragment is GalleryFragment -> {
                cartMenuItem?.isVisible = false
                callMenuItem?.isVisible = false
                searchMenuItem?.isVisible = false
                qrCodeMenuItem?.isVisible = false
            }
            else -> {
                cartMenuItem?.isVisible = false
                callMenuItem?.isVisible = false
                searchMenuItem?.isVisible = false
                qrCodeMenuItem?.isVisible = false
                shareMenuItem?.isVisible = false
            }
        }

        // On the search screen the toolbar search view replaces the title, and on any other screen
        // the title shows.
        if (currentFragment is SearchFragment) {
            findViewById<SearchView>(R.id.searchViewToolbarSearch).visibility =
                View.VISIBLE
            findViewById<TextView>(R.id.textViewToolbarTitle).visibility = View.GONE
        } else {
            findViewById<SearchView>(R.id.searchViewToolbarSearch).visibility = View.GONE
            findViewById<TextView>(R.id.textViewToolbarTitle).visibility = View.VISIBLE
        }

        // Forces portrait unless the current screen is a gallery, a video or a web screen that is
        // not portrait-locked. Example: a WebFragment whose isPortraitLocked() is false keeps the
        // current orientation, and one returning true is set to portrait. An empty container also
        // forces portrait.
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            && (currentFragment == null
                    || (currentFragment !is GalleryFragment
                    && currentFragment !is VideoFragment
                    && (currentFragment !is WebFragment
                    || currentFragment.isPortraitLocked())))
        ) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Update toolbar title if available
        if (currentFragment is TitledScreen) {
            // An empty title leaves the toolbar text as it was.
            currentFragment.title().takeIf { it.isNotEmpty() }?.also {
                findViewById<TextView>(R.id.textViewToolbarTitle).text = it
            }
            if (currentFragment.shouldPopBackStack()) {
                // The pop changes the back stack, so onBackStackChanged runs again and calls this
                // method for the fragment revealed.
                supportFragmentManager.popBackStack()
            }
        }
    }

    companion object {

        /**
         * Message of the exception thrown by getPreferences when no preferences row can be found.
         */
        val preferencesMessage = "Les préférences de l'app devraient toujours être accessible !"
        private val logTag = "AppActivity"

        fun createIntent(context: Context, linkType: String?, linkValue: String?): Intent {
            val intent = Intent(context, AppActivity::class.java)

            // The value is added only together with a type. A null type gives a plain intent that
            // opens no link. A type with a null value reaches openLink, where sheet, category and
            // event types treat it as opened.
            if (linkType != null) {
                intent.putExtra(AppConstants.EXTRA_LINK_TYPE, linkType)
                intent.putExtra(AppConstants.EXTRA_LINK_VALUE, linkValue)
            }

            return intent
        }
    }

    /**
     * Inside true.apply the receiver is the Boolean, hence the this@AppActivity qualifiers. Every
     * item returns true, which marks it as selected. Only some branches close the drawer before
     * navigating.
     */
    override fun onNavigationItemSelected(item: MenuItem) = true.apply {
        when (item.itemId) {
            R.id.menu_survey -> AppNavigator.openSurvey(this@AppActivity)
            R.id.menu_game_results -> {
                findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.START)
                AppNavigator.openGameResults(this@AppActivity)
            }
            R.id.perform_crash -> throw RuntimeException("Test Crash")
            R.id.menu_change_establishment -> {
                findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.START)
                // Opening the app selection screen finishes this activity, as the back dialog's
                // positive button does.
                startActivity(Intent(this@AppActivity, AppsActivity::class.java))
                overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit)
                finish()
            }
            // The user-related items do nothing when userLifecycle was not created in onCreate.
            R.id.menu_user -> userLifecycle?.openUser()
            R.id.show_user_info -> userLifecycle?.showUserInfo()
            R.id.menu_ask_account_info -> userLifecycle?.askAccountInfo()
            R.id.menu_delete_my_account -> userLifecycle?.deleteAccount()
            R.id.menu_orders_history -> userLifecycle?.showOrdersHistory()
            R.id.menu_collecto_courses_history -> userLifecycle?.showCollectoCoursesHistory()
            R.id.share_app -> AppNavigator.shareApp(this@AppActivity)
            R.id.report_bug -> AppNavigator.reportBug(this@AppActivity)
            R.id.info_app -> AppNavigator.openAppInfo(this@AppActivity)
            R.id.menu_lang -> AppNavigator.openLanguages(this@AppActivity)
            R.id.mentions_legals -> {
                findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.START)
                AppNavigator.openWebPage(
                    this@AppActivity,
                    "http://legal.example/informations-legales/",
                    getString(R.string.legal_notice),
                    false,
                    false
                )
            }
        }
    }

    /**
     * Returns true for every item, whether or not a branch below handles it.
     */
    override fun onOptionsItemSelected(item: MenuItem) = true.apply {
        when (item.itemId) {
            R.id.action_search -> {
                val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
                // Tells the search screen whether it was opened from the shop screen.
                AppNavigator.openSearch(
                    this@AppActivity,
                    currentFragment != null && currentFragment is ShopFragment
                )
            }
            R.id.action_cart -> {
                AppNavigator.openCart(this@AppActivity)
            }
            R.id.action_call -> {
                CallHelper.call(this@AppActivity, getPreferences().phoneNumber)
            }
            R.id.action_qrcode -> {
                AppNavigator.openQrCodeScanner(this@AppActivity)
            }
            R.id.action_share -> {
                val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
                // Share acts only when the current screen implements ShareableScreen, and does
                // nothing otherwise.
                if (currentFragment is ShareableScreen) {
                    currentFragment.share()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray) {

        // Only the first grant result is checked. A granted camera request opens the QR scanner
        // right away, and a denied or empty result does nothing here.
        if (requestCode == AppConstants.REQUEST_CODE_CAMERA && grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED
        )
            AppNavigator.openQrCodeScanner(this)

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The last opened link is saved so that onCreate can drop the same link if it is still in
        // the intent after recreation.
        outState.putString(AppConstants.EXTRA_LINK_TYPE, linkType)
        outState.putString(AppConstants.EXTRA_LINK_VALUE, linkValue)
    }

    /**
     * Returns the lazily built formatter instance, the same one on every call.
     */
    fun getDateTimeFormat(): DateFormat = dateTimeFormatLazy.value

    fun getDateFormat(): DateFormat = dateFormatLazy.value

    fun getTimeFormat(): DateFormat = timeFormatLazy.value
}
