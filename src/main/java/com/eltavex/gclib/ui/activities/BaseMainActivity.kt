/*
 * Hosts one map at a time from the given list, together with a toolbar, search, settings, theme
 * handling, ads and the remove-ads purchase. A navigation drawer for switching maps is set up only
 * when there is more than one map. onCreate builds the views and creates one MediatorLiveData that
 * merges the ad-free reward and billing LiveData into AdHelper.AdInfo. That LiveData is handed to
 * AdHelper, and the same merge also updates the remove-ads menu item, the thanks item and the
 * floating button. Map fragments are cached by map name, and the last search query is kept so that
 * a map shown later receives it.
 */
package com.eltavex.gclib.ui.activities

import android.app.SearchManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.SearchView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.eltavex.gclib.R
import com.eltavex.gclib.assets.AssetViewModel
import com.eltavex.gclib.assets.AssetViewModelFactory
import com.eltavex.gclib.assets.MapInfo
import com.eltavex.gclib.billing.BillingViewModel
import com.eltavex.gclib.ui.dialogs.MessageDialogs
import com.eltavex.gclib.ui.dialogs.RemoveAdsDialog
import com.eltavex.gclib.ui.dialogs.SettingsDialog
import com.eltavex.gclib.ui.fragments.MapFragment
import com.eltavex.gclib.ui.helpers.AdHelper
import com.eltavex.gclib.ui.helpers.ReviewHelper
import com.eltavex.gclib.userdata.SettingsStrings
import com.eltavex.gclib.userdata.UserDataViewModel
import com.eltavex.gclib.userdata.entities.Setting

/**
 * The base implementation of the main application activity
 * @constructor
 * @param maps All maps that can be displayed
 * @param resourceIds Resources ids of different aspects of the activity
 * @param dynamicLabels Whether the labels on the map are dynamic, passed on to the settings dialog
 * @param wipMessageVersion Version code of the Work-In-Progress message; the dialog is shown while it is higher than the dismissed version
 */
open class BaseMainActivity(
    private val maps: List<MapInfo>,
    private val resourceIds: ResourceIds,
    private val dynamicLabels: Boolean,
    private val wipMessageVersion: Int? = null
) : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * @property aboutMessageString The about message in the String resources
     * @property bannerAdUnitString The ID of the banner Ad in the String resources
     * @property rewardedAdUnitString The ID of the rewarded Ad in the String resources
     * @property primaryColor The primary color of the theme as defined in the Color resource file
     * @property mapBackgroundColor The background color of the map as defined in the Color resource file
     * @property wipMessage The WIP message in the String resources that is shown until dismissed for the current version
     */
    data class ResourceIds(
        val aboutMessageString: Int,
        val bannerAdUnitString: Int,
        val rewardedAdUnitString: Int,
        val primaryColor: Int,
        val mapBackgroundColor: Int,
        val wipMessage: Int? = null
    )

    /**
     * Created lazily on first access; the factory passes the application and the full map list to
     * AssetViewModel.
     */
    val assetViewModel: AssetViewModel by lazy {
        ViewModelProvider(this, AssetViewModelFactory(application, maps))[AssetViewModel::class.java]
    }
    val userDataViewModel: UserDataViewModel by lazy {
        ViewModelProvider(this)[UserDataViewModel::class.java]
    }
    val billingViewModel: BillingViewModel by lazy {
        ViewModelProvider(this)[BillingViewModel::class.java]
    }

    /**
     * Keyed by MapInfo.name. A fragment is created the first time its map is shown and reused on
     * later switches.
     */
    private val mapFragments = LinkedHashMap<String, MapFragment>()
    /**
     * Name of the shown map, used as the key into mapFragments; it stays null until
     * switchToMapFragment runs in onCreate.
     */
    private var activeMap: String? = null

    /**
     * Created in onCreate and given to AdHelper, so AdHelper sees every recomputed AdInfo.
     */
    private var adInfoLiveData: MediatorLiveData<AdHelper.AdInfo>? = null
    private var adHelper: AdHelper? = null
    private var reviewHelper: ReviewHelper? = null

    private var settingsDialog: SettingsDialog? = null
    /**
     * Kept so that a map switched to later gets the same search applied; null means no search.
     */
    private var query: String? = null
    /**
     * Assigned in onCreateOptionsMenu, which can run after the ad observer first fires; until then
     * visibility updates on these items do nothing.
     */
    private var removeAdsMenuItem: MenuItem? = null
    private var thanksMenuItem: MenuItem? = null
    private var drawerLayout: DrawerLayout? = null
    private var navigationView: NavigationView? = null

    private var changeMapButton: FloatingActionButton? = null
    private var removeAdsButton: ExtendedFloatingActionButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base_main)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.setBackgroundColor(getColor(resourceIds.primaryColor))
        setSupportActionBar(toolbar)

        drawerLayout = findViewById(R.id.drawer_layout)
        changeMapButton = findViewById(R.id.change_map_button)
        removeAdsButton = findViewById(R.id.remove_ads_button)
        val adFrame: FrameLayout = findViewById(R.id.ad_frame)

        // With one map, the drawer is locked closed and the change-map button hidden. Otherwise
        // each map name becomes a drawer item, and the first is checked because maps.first() is
        // shown below.
        if (maps.size > 1) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)

            val toggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close)
            toggle.isDrawerIndicatorEnabled = true
            toggle.syncState()

            drawerLayout?.addDrawerListener(toggle)

            navigationView = findViewById(R.id.navigation_view)
            navigationView?.setNavigationItemSelectedListener(this)
            maps.forEach { navigationView?.menu?.add(it.name) }
            navigationView?.menu?.getItem(0)?.isChecked = true

            // ColorStateList matches states in order: a checked item gets the primary color, and
            // the empty state array matches every other item, which gets the theme's
            // textColorPrimary.
            val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
            val colors = intArrayOf(getColor(resourceIds.primaryColor), getAttributeColor(android.R.attr.textColorPrimary))
            val colorList = ColorStateList(states, colors)
            navigationView?.itemTextColor = colorList

            changeMapButton?.backgroundTintList = ColorStateList.valueOf(getColor(resourceIds.primaryColor))
            changeMapButton?.setOnClickListener { drawerLayout?.openDrawer(Gravity.START) }
        } else {
            drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            changeMapButton?.visibility = View.GONE
        }

        window.statusBarColor = getColor(resourceIds.primaryColor)
        findViewById<View>(R.id.content_layout).setBackgroundColor(getColor(resourceIds.mapBackgroundColor))

        removeAdsButton?.backgroundTintList = ColorStateList.valueOf(getColor(resourceIds.primaryColor))
        removeAdsButton?.setOnClickListener { showRemoveAdsDialog() }

        handleThemeSetting()
        // The map list must not be empty, since first() throws on an empty list.
        switchToMapFragment(maps.first())
        settingsDialog = SettingsDialog(this, dynamicLabels)

        adInfoLiveData = MediatorLiveData<AdHelper.AdInfo>().apply {
            adHelper = AdHelper(
                context = this@BaseMainActivity,
                adFrame = adFrame,
                bannerAdUnit = resourceIds.bannerAdUnitString,
                rewardedAdUnit = resourceIds.rewardedAdUnitString,
                userDataViewModel = userDataViewModel,
                adInfoLiveData = this
            )
            // The emitted value is ignored; whenever any of the three sources changes, AdInfo is
            // rebuilt from the current values of all of them. postValue delivers the result to
            // observers later, while the buttons are updated at once.
            val observer = Observer<Any> {
                val adInfo = AdHelper.AdInfo(
                    canPurchaseRemoveAds = canPurchaseRemoveAds(),
                    adFreeRewardActive = userDataViewModel.reward1HourAdFreeActive.value
                )
                this.postValue(adInfo)
                updateRemoveAdsButtons(adInfo)
            }
            this.addSource(userDataViewModel.reward1HourAdFreeActive, observer)
            this.addSource(billingViewModel.removeAdsSkuDetails, observer)
            this.addSource(billingViewModel.removeAdsPurchased, observer)
        }

        // Covers the case where the activity is started by a search intent; later searches arrive
        // through onNewIntent.
        handleIntent(intent)
        reviewHelper = ReviewHelper(baseMainActivity = this)

        // The dismissed version is stored as a string, and a missing setting counts as 0. Example:
        // wipMessageVersion 3 with stored "2" shows the dialog. Dismissing it stores "3", the
        // observer fires again, 3 > 3 is false, and no dialog follows.
        if (wipMessageVersion != null) {
            val key = SettingsStrings.getInstance(this).wipMessageDismissedVersion
            userDataViewModel.getSetting(key).observe(this@BaseMainActivity, {
                val currentVersion = it?.value?.toInt() ?: 0
                if (wipMessageVersion > currentVersion && resourceIds.wipMessage != null) {
                    MessageDialogs.showWipDialog(this@BaseMainActivity, resourceIds.wipMessage) {
                        userDataViewModel.upsert(Setting(key, wipMessageVersion.toString()))
                    }
                }
            })
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_toolbar, menu)

        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchItem = menu?.findItem(R.id.action_search)
        val searchView = searchItem?.actionView as SearchView?
        searchView?.apply {
            setSearchableInfo(searchManager.getSearchableInfo(componentName))
            setIconifiedByDefault(false)
        }
        // Collapsing the search view clears the search through search(null); expanding it gives
        // the search field focus.
        searchItem?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
                search(null)
                return true
            }

            override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
                item?.actionView?.requestFocus()
                return true
            }
        })

        removeAdsMenuItem = menu?.findItem(R.id.action_remove_ads)
        thanksMenuItem = menu?.findItem(R.id.action_thanks)
        // Applies the latest ad info to the menu items just found, because the merge observer may
        // have fired before the menu existed.
        adInfoLiveData?.value?.apply { updateRemoveAdsButtons(this) }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_filter -> {
                mapFragments[activeMap]?.showFilterDialog()
            }
            R.id.action_settings -> {
                // The observer of an earlier tap is replaced, not added to.
                userDataViewModel.settingsList.removeObservers(this)
                // The observer keeps the dialog filled with the stored settings, and the callback
                // passed to show writes the edited settings back.
                userDataViewModel.settingsList.observe(this, {
                    settingsDialog?.setSettings(it)
                })
                settingsDialog?.show { userDataViewModel.setSettings(it) }
            }
            R.id.action_remove_ads -> {
                showRemoveAdsDialog()
            }
            R.id.action_thanks -> {
                MessageDialogs.showThanksDialog(this)
            }
            R.id.action_about -> {
                MessageDialogs.showAboutDialog(this, resourceIds.aboutMessageString)
            }
            R.id.action_play_store_publisher -> {
                openPlayStorePublisherPage()
            }
            // The home button is enabled only in the multi-map case, where it opens the drawer.
            android.R.id.home -> {
                drawerLayout?.openDrawer(GravityCompat.START)
            }
            else -> return super.onOptionsItemSelected(item)
        }
        // Every handled item consumes the event; unknown items go to the superclass.
        return true
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Selecting the map already shown does not replace the fragment, and a title that matches
        // no map name is ignored.
        if (item.title != activeMap) {
            maps.firstOrNull { it.name == item.title }?.apply { switchToMapFragment(this) }
        }
        // Drawer items are added without a checkable group, so single selection is kept by hand:
        // all items are unchecked, then the tapped one is checked.
        for (i in 0 until (navigationView?.menu?.size() ?: 0)) {
            navigationView?.menu?.getItem(i)?.isChecked = false
        }
        item.isChecked = true
        drawerLayout?.closeDrawers()
        return true
    }

    /**
     * Receives search intents submitted while this activity instance already exists.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Only ACTION_SEARCH intents are acted on; any other intent, or null, leaves the search
     * unchanged.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent?.action == Intent.ACTION_SEARCH) {
            search(intent.getStringExtra(SearchManager.QUERY))
        }
    }

    /**
     * The observer applies the night mode on every change of the setting. "1" forces light, "2"
     * forces dark, and anything else, including a missing setting, follows the system.
     */
    private fun handleThemeSetting() {
        val themeKey = SettingsStrings.getInstance(this).themeKey
        userDataViewModel.getSetting(themeKey).observe(this, {
            when (it?.value) {
                "1" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                "2" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }
        })
    }

    /**
     * The query is reapplied after the replace transaction so the newly shown map is filtered the
     * same way as the previous one.
     */
    private fun switchToMapFragment(mapInfo: MapInfo) {
        var mapFragment = mapFragments[mapInfo.name]
        if (mapFragment == null) {
            mapFragment = MapFragment.newInstance(mapInfo)
            mapFragments[mapInfo.name] = mapFragment
        }
        supportFragmentManager.beginTransaction().replace(R.id.map, mapFragment).commit()
        activeMap = mapInfo.name
        mapFragments[activeMap]?.search(query)
    }

    /**
     * Resolves a theme attribute to its resource id and loads that as a color, so the attribute
     * must refer to a color resource.
     */
    private fun getAttributeColor(attributeId: Int): Int {
        val typedValue = TypedValue()
        theme.resolveAttribute(attributeId, typedValue, true)
        return getColor(typedValue.resourceId)
    }

    /**
     * True only when the product details have loaded and the purchase is not known to be made; a
     * null purchase state counts as not purchased.
     */
    private fun canPurchaseRemoveAds() =
        billingViewModel.removeAdsSkuDetails.value != null && billingViewModel.removeAdsPurchased.value != true

    private fun updateRemoveAdsButtons(adInfo: AdHelper.AdInfo) {
        removeAdsMenuItem?.isVisible = adInfo.canPurchaseRemoveAds == true
        thanksMenuItem?.isVisible = billingViewModel.removeAdsPurchased.value == true
        // The button shows only when the reward is known to be inactive (false) and the purchase
        // is possible. Example: a null reward with canPurchaseRemoveAds true gives GONE.
        removeAdsButton?.visibility = if (adInfo.adFreeRewardActive != false || adInfo.canPurchaseRemoveAds != true) View.GONE else View.VISIBLE
    }

    private fun search(query: String?) {
        this.query = query
        mapFragments[activeMap]?.search(query)
    }

    /**
     * The rewarded ad load is started first, but availability is read right after that call. No
     * dialog appears when the product details are not loaded or adHelper is null.
     */
    private fun showRemoveAdsDialog() {
        adHelper?.loadRewardedAd()
        billingViewModel.removeAdsSkuDetails.value?.apply {
            adHelper?.isRewardedAdAvailable()?.let {
                RemoveAdsDialog(
                    activity = this@BaseMainActivity,
                    skuDetails = this,
                    isRewardedAdAvailable = it,
                    listener = object : RemoveAdsDialog.Listener {
                        // this@apply is the product details from removeAdsSkuDetails, so the
                        // purchase uses the same product the dialog shows.
                        override fun onBuy() = billingViewModel.purchase(this@BaseMainActivity, this@apply)

                        override fun onWatch() {
                            adHelper?.showRewardedAd()
                        }
                    }
                ).show()
            }
        }
    }

    /**
     * setPackage limits the intent to the Play Store app; when no activity can handle it,
     * startActivity throws and a toast is shown instead.
     */
    private fun openPlayStorePublisherPage() {
        try {
            val playStoreIntent = Intent(Intent.ACTION_VIEW)
            playStoreIntent.data = Uri.parse(getString(R.string.link_play_store_publisher))
            playStoreIntent.setPackage("com.android.vending")
            startActivity(playStoreIntent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.error_play_store_not_found, Toast.LENGTH_LONG).show()
        }
    }
}
