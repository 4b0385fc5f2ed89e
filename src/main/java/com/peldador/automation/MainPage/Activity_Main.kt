/*
 * Hosts the main screen: it checks three system permissions, shows ads unless the database reports
 * a VIP ticket, and swaps five bottom-navigation tabs into one frame. onCreate and onResume both
 * check accessibility, overlay and write-settings access. When any is missing, onCreate stops
 * early, and onResume then opens Activity_Permission and closes the task. Each tab click passes
 * that menu's contentDescription to selectMenu, which recolors the icons, records the choice in a
 * BitSet and passes the same string to showFragment. A "verifyTicket" extra, at launch or in a new
 * intent, opens a dialog that starts a BillingHelper connection.
 */
package com.peldador.automation.MainPage

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.peldador.automation.App
import com.peldador.automation.BillingHelper
import com.peldador.automation.R
import com.peldador.automation.Resources
import com.peldador.automation.Service.Service_AppListener
import com.peldador.automation.Service.Service_FloatingView

import java.util.BitSet

class Activity_Main: AppCompatActivity() {

    /**
     * These dialogs live in the companion, so every instance of this activity shares them.
     */
    companion object {
        /**
         * Both fields are lateinit, so reading them before any setter or loadInterstitialAd has
         * run throws UninitializedPropertyAccessException; onDestroy catches that.
         */
        private lateinit var myDialog: AlertDialog
        private lateinit var loadingDialog: AlertDialog

        fun getMyDialog(): AlertDialog { return myDialog }
        fun setMyDialog(myDialog: AlertDialog) { this.myDialog = myDialog }

        fun getLoadingDialog(): AlertDialog { return loadingDialog }
        fun setLoadingDialog(loadingDialog: AlertDialog) { this.loadingDialog = loadingDialog }
    }

    /**
     * Bound only in onCreate after the permission check passes, so it can stay uninitialized for
     * the life of an instance whose onCreate returned early.
     */
    lateinit var bannerAdView: AdView
    private lateinit var interstitialAd: InterstitialAd
    lateinit var verifyTicketDialog: AlertDialog

    /**
     * Holds at most one set bit, the index of the current tab, because selectMenu clears it before
     * setting a bit.
     */
    private val menuSelection = BitSet()
    lateinit var serviceIntent: Intent

    /**
     * Used by the ad listener so that it shows whatever interstitial the field holds when the ad
     * loads.
     */
    fun getInterstitialAd() = interstitialAd

    /**
     * Handles a "data" extra delivered to an already running instance, so the re-verify dialog can
     * open without recreating the activity.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val data = intent?.getStringExtra("data")
        if(data == "verifyTicket")
        { showReverifyDialog() }
    }

    override fun onResume() {
        super.onResume()
        // `or` is not short-circuit, so all three checks run. If any fails, the activity hands off
        // to the permission screen, finishAffinity closes the task's activities, and the method
        // returns before touching any views.
        if(!this.isAccessibilityServiceEnabled(this)
                or !this.hasOverlayPermission(this)
                or !this.hasWriteSettingsPermission())
        { startActivity(Intent(this, Activity_Permission::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)); finishAffinity(); Toast.makeText(this, "권한 허용이 필요합니다", Toast.LENGTH_SHORT).show(); return }
        // The try covers one case: onCreate returned early, and the permissions were granted
        // before this resume, so bannerAdView was never bound.
        if(App.database.isVipTicket()) {
            try {
                bannerAdView.visibility = View.GONE
            } catch (e: Exception){}
        }
        // Sent on every resume, with extras for=method and method=initializeTouchFlags().
        sendToAppListener("method", "initializeTouchFlags()")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity__main)
        // Built before the permission check, so this field is set even when onCreate returns
        // early.
        serviceIntent = Intent(applicationContext, Service_FloatingView::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // if permission is not proved, return immediately
        if(!this.isAccessibilityServiceEnabled(this)
                or !this.hasOverlayPermission(this)
                or !this.hasWriteSettingsPermission())
        { return }
        // Every later step reads views or loads ads, so nothing below runs unless all three
        // permissions are present.
        bannerAdView = findViewById(R.id.bannerAdView)
        bannerAdView.loadAd(AdRequest.Builder().build())
        MobileAds.initialize(this, this.getString(R.string.ADMOB_APP_ID))
        val intent = this.intent
        val data = intent?.getStringExtra("data")
        // The verifyTicket path shows only the dialog and loads no interstitial. Non-VIP users get
        // an interstitial and a second banner request, and VIP users get the banner hidden.
        if(data == "verifyTicket")
        { this.showReverifyDialog() }
        else if(!App.database.isVipTicket())
        {
            loadInterstitialAd()
            loadBannerAd()
        } else { bannerAdView.visibility = View.GONE }
        // Starts every icon white; selectMenu then swaps in the dark variant for the selected tab.
        Glide.with(this).load(R.drawable.home2_white_64px_freepik).into(findViewById<ImageView>(Resources.Id.botNavMenuImg0))
        Glide.with(this).load(R.drawable.shuffle_white_64px_freepik).into(findViewById<ImageView>(Resources.Id.botNavMenuImg1))
        Glide.with(this).load(R.drawable.checked_white_64px_smashicons).into(findViewById<ImageView>(Resources.Id.botNavMenuImg2))
        Glide.with(this).load(R.drawable.ticket2_white_64px_freepik).into(findViewById<ImageView>(Resources.Id.botNavMenuImg3))
        Glide.with(this).load(R.drawable.settings_white_64px_freepik).into(findViewById<ImageView>(Resources.Id.botNavMenuImg4))
        val initPos = this.getString(R.string.BOT_NAVI_HOME)
        // menuSelection is still empty here, so this call always passes the early return and loads
        // the home fragment.
        this.selectMenu(initPos)

        // Each menu's contentDescription is the index string. It must parse as an integer and
        // equal one of the BOT_NAVI strings for an icon change and a fragment to follow.
        findViewById<ConstraintLayout>(Resources.Id.botNavMenu0).setOnClickListener { this.selectMenu(findViewById<ConstraintLayout>(Resources.Id.botNavMenu0).contentDescription.toString()) }
        findViewById<ConstraintLayout>(Resources.Id.botNavMenu1).setOnClickListener { this.selectMenu(findViewById<ConstraintLayout>(Resources.Id.botNavMenu1).contentDescription.toString()) }
        findViewById<ConstraintLayout>(Resources.Id.botNavMenu2).setOnClickListener { this.selectMenu(findViewById<ConstraintLayout>(Resources.Id.botNavMenu2).contentDescription.toString()) }
        findViewById<ConstraintLayout>(Resources.Id.botNavMenu3).setOnClickListener { this.selectMenu(findViewById<ConstraintLayout>(Resources.Id.botNavMenu3).contentDescription.toString()) }
        findViewById<ConstraintLayout>(Resources.Id.botNavMenu4).setOnClickListener { this.selectMenu(findViewById<ConstraintLayout>(Resources.Id.botNavMenu4).contentDescription.toString()) }

    }

    // caution! this function is only for bot navigation menu
    fun selectMenu(botMenuIndex: String)
    {
        // Tapping the tab that is already selected returns here, so the fragment is not rebuilt. A
        // string that is not an integer throws NumberFormatException here.
        if(menuSelection.get(Integer.parseInt(botMenuIndex))) { return }
        // Each branch loads the black icon for the chosen tab and the white icon for the other
        // four. A numeric string matching no branch changes no icons but still sets its bit below.
        if(botMenuIndex == this.getString(R.string.BOT_NAVI_HOME))
        {
            Glide.with(this).load(R.drawable.home2_black_64px_freepik).into(findViewById<ImageView>(Resources.Id.botNavMenuImg0))
            Glide.with(this).load(R.drawable.shuffle_white_64px_freepik).into(findViewById<ImageView>(Resources.Id.botNavMenuImg1))
            Glide.with(this).load(R.drawable.checked_white_64px_smashicons).into(findViewById<ImageView>(Resources.Id.botNavMenuImg2))
            Glide.with(this).load(R.drawable.ticket2_white_64px_freepik).into(findViewById<ImageView>(Resources.Id.botNavMenuImg3))
            Glide.with(this).load(R.drawable.settings_white_64px_freepik).into(findViewById<ImageView>(Resources.Id.botNavMenuImg4))
        }
        else if(botMenuIndex == this.getString(R.string.BOT_NAVI_CONDITION))
        {
            Glide.with(this).load(R.drawable.home2_white_64px_freepik).into(findViewById<ImageView>(Resources.Id.botNavMenuImg0))
            Glide.with(this).load(R.drawable.shuffle_black_64px_freepik).into(findViewById<ImageView>(Resources.Id.botNavMenuImg1))
            Glide.with(this).load(R.drawable.checked_white_64px_smashicons).into(findViewById<ImageView>(Resources.Id.botNavMenuImg2))
            Glide.with(this).load(R.drawable.ticket2_white_64px_freepik).into(findViewById<ImageView>(Resources.Id.botNavMenuImg3))
            Glide.with(this).load(R.drawable.settings_white_64px_freepik).into(findViewById<ImageView>(Resources.Id.botNavMenuImg4))
        }
        else if(botMenuIndex ==  this.getString(R.string.BOT_NAVI_OPTION))
        {
            Glide.with(this).load(R.drawable.home2_white_64px_freepik).into(findViewById<ImageView>(Resources.Id.botNavMenuImg0))
            Glide.with(this).load(R.drawable.shuffle_white_64px_freepik).into(findViewById<ImageView>(Resources.Id.botNavMenuImg1))
            Glide.with(this).load(R.drawable.checked_black_64px_smashicons).into(findViewById<ImageView>(Resources.Id.botNavMenuImg2))
            Glide.with(this).load(R.drawable.ticket2_white_64px_freepik).into(findViewById<ImageView>(Resources.Id.botNavMenuImg3))
            Glide.with(this).load(R.drawable.settings_white_64px_freepik).into(findViewById<ImageView>(Resources.Id.botNavMenuImg4))
        }
        else if(botMenuIndex ==  this.getString(R.string.BOT_NAVI_TICKET))
        {
            Glide.with(this).load(R.drawable.home2_white_64px_freepik).into(findViewById<ImageView>(Resources.Id.botNavMenuImg0))
            Glide.with(this).load(R.drawable.shuffle_white_64px_freepik).into(findViewById<ImageView>(Resources.Id.botNavMenuImg1))
            Glide.with(this).load(R.drawable.checked_white_64px_smashicons).into(findViewById<ImageView>(Resources.Id.botNavMenuImg2))
            Glide.with(this).load(R.drawable.ticket2_black_64px_freepik).into(findViewById<ImageView>(Resources.Id.botNavMenuImg3))
            Glide.with(this).load(R.drawable.settings_white_64px_freepik).into(findViewById<ImageView>(Resources.Id.botNavMenuImg4))
        }
        else if(botMenuIndex ==  this.getString(R.string.BOT_NAVI_SETTINGS))
        {
            Glide.with(this).load(R.drawable.home2_white_64px_freepik).into(findViewById<ImageView>(Resources.Id.botNavMenuImg0))
            Glide.with(this).load(R.drawable.shuffle_white_64px_freepik).into(findViewById<ImageView>(Resources.Id.botNavMenuImg1))
            Glide.with(this).load(R.drawable.checked_white_64px_smashicons).into(findViewById<ImageView>(Resources.Id.botNavMenuImg2))
            Glide.with(this).load(R.drawable.ticket2_white_64px_freepik).into(findViewById<ImageView>(Resources.Id.botNavMenuImg3))
            Glide.with(this).load(R.drawable.settings_black_64px_freepik).into(findViewById<ImageView>(Resources.Id.botNavMenuImg4))
        }

        // Clearing first keeps a single bit set. For example, selecting "3" after "0" leaves only
        // bit 3, so a later tap on "3" returns early.
        menuSelection.clear()
        menuSelection.set(Integer.parseInt(botMenuIndex))
        this.showFragment(botMenuIndex)
    }

    // caution! this function is only for bot navigation menu
    @SuppressLint("CommitTransaction")
    fun showFragment(botMenuIndex: String)
    {
        // replace swaps out whatever fragment the frame holds. An index matching no branch leaves
        // the transaction uncommitted.
        val transaction = this.supportFragmentManager.beginTransaction()
        try {
            if (botMenuIndex == this.getString(R.string.BOT_NAVI_HOME)) {
                transaction.replace(R.id.mainFrameLayout, AppInfoFragment()).commit()
            } else if (botMenuIndex == this.getString(R.string.BOT_NAVI_CONDITION)) {
                transaction.replace(R.id.mainFrameLayout, ConditionFragment()).commit()
            } else if (botMenuIndex == this.getString(R.string.BOT_NAVI_OPTION)) {
                transaction.replace(R.id.mainFrameLayout, BasicOptionsFragment()).commit()
            } else if (botMenuIndex == this.getString(R.string.BOT_NAVI_TICKET)) {
                transaction.replace(R.id.mainFrameLayout, TicketFragment()).commit()
            } else if (botMenuIndex == this.getString(R.string.BOT_NAVI_SETTINGS)) {
                transaction.replace(R.id.mainFrameLayout, SettingsFragment()).commit()
            }
        }catch (e:Exception){}

    }

    fun loadInterstitialAd()
    {
        // Shown as non-cancelable, so the user waits until the listener dismisses it on load or
        // failure. It is also stored in the shared field so onDestroy can dismiss it.
        val dialog = AlertDialog.Builder(this).setMessage("로딩중").setCancelable(false).show()
        loadingDialog = dialog
        // Each call replaces the instance field with a fresh ad object.
        interstitialAd = InterstitialAd(this)
        interstitialAd.setAdUnitId(getString(R.string.ADMOB_INTERSTITIAL_AD_ID))
        val request = AdRequest.Builder().build()
        interstitialAd.loadAd(request)
        interstitialAd.setAdListener(object: AdListener(){
            // Each listener dismisses the dialog this call showed, even after another instance
            // has replaced the shared one.
            override fun onAdFailedToLoad(errorCode: Int) { super.onAdFailedToLoad(errorCode); dialog.dismiss() }
            // Shows the ad as soon as it loads, then removes the loading dialog.
            override fun onAdLoaded() { super.onAdLoaded(); this@Activity_Main.getInterstitialAd().show(); dialog.dismiss()}
        })
    }
    fun loadBannerAd()
    {
        bannerAdView.loadAd(AdRequest.Builder().build())
    }

    override fun onDestroy() {
        super.onDestroy()
        // Each dismiss has its own try, so an uninitialized lateinit or a failing dismiss in one
        // does not skip the others.
        try {Activity_Main.getMyDialog().dismiss()} catch (e: Exception) {}
        try {Activity_Main.getLoadingDialog().dismiss()} catch (e: Exception) {}
        try {verifyTicketDialog.dismiss()} catch (e: Exception) {}
    }

    fun showReverifyDialog()
    {
        val message = "재인증 버튼을 누르시면 임의의 제품 구매 화면이 뜹니다. " +
                "이때 구매는 하지 마시고 뒤로가기를 눌러주세요 : )"
        // Stored in a field so onDestroy can dismiss it. setCancelable(false) means only the two
        // buttons close it, and the negative button's null listener simply dismisses.
        verifyTicketDialog = AlertDialog.Builder(this)
                .setTitle("재인증 하시겠습니까?")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("확인", fun(_: DialogInterface, _: Int) {
                    // The anonymous function has no receiver, so `this` is the activity; the
                    // `Activity_Main@` prefix only labels the expression. The helper gets the
                    // subscription id from R.string.subs_12_month and the flag true, then
                    // connects.
                    BillingHelper(Activity_Main@this, Activity_Main@this.getString(R.string.subs_12_month), true).connect()
                })
                .setNegativeButton("취소", null).show()
    }

    fun hasOverlayPermission(context: Context) : Boolean
    {
        var hasPermission = true
        // Below API 23 the check is skipped and the method reports true.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { hasPermission = Settings.canDrawOverlays(context) }
        return hasPermission
    }
    fun hasWriteSettingsPermission() : Boolean
    {
        var hasPermission = true
        // Reads through applicationContext rather than a parameter; below API 23 it reports true.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { hasPermission = Settings.System.canWrite(applicationContext) }
        return hasPermission
    }
    fun isAccessibilityServiceEnabled(mContext: Context): Boolean
    {
        // Matches the flattened component form, e.g.
        // "com.peldador.automation/com.peldador.automation.Service.Service_AppListener".
        val mExpectedComponentName = "$packageName/" + Service_AppListener::class.java.canonicalName
        // Stays 0 when the setting is missing, which makes the method return false.
        var accessibilityEnabled = 0
        try {
            accessibilityEnabled =
                Settings.Secure.getInt(mContext.applicationContext.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED)
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
        }

        // ENABLED_ACCESSIBILITY_SERVICES is a colon-separated list of flattened component names,
        // so each entry is checked on its own.
        val colonSplitter = TextUtils.SimpleStringSplitter(':')

        if (accessibilityEnabled == 1) {
            val settingValue = Settings.Secure.getString(
                mContext.applicationContext.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            if (settingValue != null) {
                colonSplitter.setString(settingValue)
                while (colonSplitter.hasNext()) {
                    // The comparison ignores case, and the first match ends the scan with true.
                    if (colonSplitter.next().equals(mExpectedComponentName, ignoreCase = true)) {
                        return true
                    }
                }
            }
        }
        return false
    }
    fun sendToAppListener(dataType: String, dataName: String)
    {
        // "for" names the key that carries the payload. For example, ("method",
        // "initializeTouchFlags()") puts for=method and method=initializeTouchFlags().
        val intent = Intent(this, Service_AppListener::class.java).putExtra("for", dataType).putExtra(dataType, dataName)
        // startService starts the service if needed and delivers the intent either way.
        startService(intent)
    }
}
