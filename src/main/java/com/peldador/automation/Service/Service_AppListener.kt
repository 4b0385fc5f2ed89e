/*
 * Starts and ends the selected navigation app when power, Wi-Fi or Bluetooth connects or
 * disconnects, then applies the start or end options read from App.database. Commands come through
 * onStartCommand, and onServiceConnected registers the conditions already stored as on. regist and
 * unregist keep the conditions set and hold one receiver per medium while any of that medium's
 * conditions is in the set. The receivers go through requestStart or requestEnd, which either show
 * a confirm panel or call startHelper or endNavi directly. Settings no app may switch are queued
 * as Touch entries, opened one screen at a time and clicked from onAccessibilityEvent.
 */
package com.peldador.automation.Service

import android.accessibilityservice.AccessibilityService
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.peldador.automation.App
import com.peldador.automation.R
import com.peldador.automation.Receiver.MyAdminReceiver

/**
 * The automation service. It starts and ends the navigation app picked on the home tab, by the
 * conditions of the condition tab and with the options of the option tab, all read from
 * App.database. Other parts command it through startService with the extra "for":
 * "broadcast" registers ("regist") or unregisters ("unregist") the receiver of "conditionName",
 * "method" runs startHelper(), endNavi() or initializeTouchFlags().
 *
 * As the accessibility service it also does the auto-touch: airplane mode, GPS, mobile data and
 * the hotspot no app may switch, so an option on them opens that settings screen, and the
 * screen's accessibility event clicks its switch when it is not yet as wanted.
 */
class Service_AppListener : AccessibilityService() {

    /**
     * Main-looper handler that runs the delayed acts of afterActDelay.
     */
    private val handler = Handler(Looper.getMainLooper())
    // The conditions whose receiver is registered, by their string (conditionName)
    private val conditions = HashSet<String>()

    /** A settings screen whose switch the service clicks; wanted is null when no touch is pending. */
    private class Touch(val intent: Intent, vararg val labels: String) { var wanted: Boolean? = null }

    /**
     * findSwitch lowercases the screen text before matching, so a label only matches if it is
     * itself lowercase. Each screen has a Korean and an English label.
     */
    private val airplaneTouch = Touch(Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS), "비행기", "airplane")
    private val gpsTouch = Touch(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), "위치", "location")
    private val dataTouch = Touch(Intent(Settings.ACTION_DATA_ROAMING_SETTINGS), "모바일 데이터", "mobile data")
    /**
     * Unlike the other three, the hotspot screen is opened by an explicit component of
     * com.android.settings rather than by a Settings action.
     */
    private val hotspotTouch = Touch(Intent().setComponent(ComponentName("com.android.settings", "com.android.settings.TetherSettings")), "핫스팟", "hotspot")
    /**
     * Screens open in the order of this list, not in the order touch() was called, because
     * openNextTouch takes the first entry with a pending wanted value. So airplane always comes
     * before GPS, data and hotspot.
     */
    private val touches = listOf(airplaneTouch, gpsTouch, dataTouch, hotspotTouch)
    // The touch whose screen is open
    private var currentTouch: Touch? = null

    /**
     * Runs when the system binds the accessibility service and registers again each condition
     * stored as on, since registrations live only in this instance. Example: with only power-start
     * and Wi-Fi-end stored on, powerReceiver and wifiReceiver are registered and Bluetooth stays
     * off.
     */
    override fun onServiceConnected() {
        super.onServiceConnected()
        val db = App.database
        mapOf(R.string.start_when_power_conn to db.isStartWhenPowerConn(), R.string.start_when_wifi_conn to db.isStartWhenWifiConn(),
                R.string.start_when_bt_conn to db.isStartWhenBtConn(), R.string.end_when_power_disconn to db.isEndWhenPowerDisconn(),
                R.string.end_when_wifi_disconn to db.isEndWhenWifiDisconn(), R.string.end_when_bt_disconn to db.isEndWhenBtDisconn())
            .forEach { (condition, on) -> if (on) regist(getString(condition)) }
    }

    /**
     * Dispatches on the "for" extra; a missing or unknown value falls through and does nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.getStringExtra("for")) {
            "broadcast" -> {
                // A broadcast command without a condition name is ignored.
                val conditionName = intent.getStringExtra("conditionName") ?: return START_STICKY
                // Any value of the broadcast extra other than "regist" unregisters.
                if (intent.getStringExtra("broadcast") == "regist") regist(conditionName) else unregist(conditionName)
            }
            "method" -> when (intent.getStringExtra("method")) {
                "startHelper()" -> startHelper()
                "endNavi()" -> endNavi()
                "initializeTouchFlags()" -> initializeTouchFlags()
            }
        }
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Iterates over a copy because unregist removes from conditions, and removing from a
        // HashSet while iterating it throws ConcurrentModificationException. Unregistering every
        // condition releases all receivers.
        conditions.toList().forEach { unregist(it) }
    }

    // One receiver a medium, registered while any of its conditions is
    private val powerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Connection and disconnection are each gated by their own condition. With only the
            // end condition set, plugging in does nothing.
            if (intent.action == Intent.ACTION_POWER_CONNECTED && has(R.string.start_when_power_conn)) {
                // With the power-and-Bluetooth condition, power alone does not start
                if (App.database.isStartWhenPowerAndBtConn() && !isRegistedBtConnected()) return
                // Passing true means the act runs only if power is still plugged when the delay
                // ends.
                afterActDelay(true) { requestStart() }
            } else if (intent.action == Intent.ACTION_POWER_DISCONNECTED && has(R.string.end_when_power_disconn)) {
                afterActDelay(false) { requestEnd() }
            }
        }
    }

    private val wifiReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without network info is ignored.
            val networkInfo = intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO) ?: return
            val db = App.database
            if (networkInfo.isConnected) {
                val mac = intent.getStringExtra(WifiManager.EXTRA_BSSID) ?: return
                // The BSSID is compared with the latest one before it is stored, so a repeated
                // CONNECTED broadcast for the same access point starts nothing. Example: two
                // connected broadcasts for the registered BSSID start only on the first.
                val wasConnected = db.getLatestWifiMac() == mac
                db.setLatestWifiMac(mac)
                // The state held at registration is no new connection
                if (!isInitialStickyBroadcast && !wasConnected && mac == db.getRegistedWifiMac() && has(R.string.start_when_wifi_conn))
                    requestStart()
            } else if (networkInfo.state == NetworkInfo.State.DISCONNECTED && db.getLatestWifiMac() != "null") {
                // Read before the latest BSSID is cleared, because the end decision depends on
                // which access point was lost.
                val registedWasConnected = db.getLatestWifiMac() == db.getRegistedWifiMac()
                db.setLatestWifiMac("null")
                if (registedWasConnected && has(R.string.end_when_wifi_disconn)) requestEnd()
            }
        }
    }

    private val btReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Events without a device address are ignored.
            val mac = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)?.address ?: return
            val db = App.database
            if (intent.action == BluetoothDevice.ACTION_ACL_CONNECTED) {
                // Every device's connection is recorded, so isRegistedBtConnected can later tell
                // whether the registered device is the latest one.
                db.setLatestBtMac(mac)
                if (mac != db.getRegistedBtMac() || !has(R.string.start_when_bt_conn)) return
                // With the power-and-Bluetooth condition, the device alone does not start
                if (db.isStartWhenPowerAndBtConn() && !isPowerConnected()) return
                requestStart()
            } else if (intent.action == BluetoothDevice.ACTION_ACL_DISCONNECTED) {
                // Only the device recorded as latest is cleared, so another device disconnecting
                // leaves the registered one marked as connected.
                if (mac == db.getLatestBtMac()) db.setLatestBtMac("null")
                if (mac == db.getRegistedBtMac() && has(R.string.end_when_bt_disconn)) requestEnd()
            }
        }
    }

    /**
     * Conditions are stored as strings, so the resource id is resolved before the lookup.
     */
    private fun has(condition: Int) = conditions.contains(getString(condition))

    /**
     * An unknown name yields null, which makes regist and unregist return without doing anything.
     */
    private fun receiverOf(conditionName: String) = when (conditionName) {
        getString(R.string.start_when_power_conn), getString(R.string.end_when_power_disconn) -> powerReceiver
        getString(R.string.start_when_wifi_conn), getString(R.string.end_when_wifi_disconn) -> wifiReceiver
        getString(R.string.start_when_bt_conn), getString(R.string.end_when_bt_disconn) -> btReceiver
        else -> null
    }

    private fun filterOf(receiver: BroadcastReceiver) = when (receiver) {
        powerReceiver -> IntentFilter(Intent.ACTION_POWER_CONNECTED).apply { addAction(Intent.ACTION_POWER_DISCONNECTED) }
        // This action is sticky, so registering delivers the current state at once. wifiReceiver
        // skips that delivery through isInitialStickyBroadcast.
        wifiReceiver -> IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        else -> IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED).apply { addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED) }
    }

    private fun regist(conditionName: String) {
        val receiver = receiverOf(conditionName) ?: return
        // Checked before the add, so the receiver is registered only when its medium had no
        // condition yet. Example: registering power-start and then power-end registers
        // powerReceiver once, and registering the same name twice registers nothing the second
        // time.
        val mediumWasOff = conditions.none { receiverOf(it) == receiver }
        conditions.add(conditionName)
        if (mediumWasOff) registerReceiver(receiver, filterOf(receiver))
    }

    private fun unregist(conditionName: String) {
        val receiver = receiverOf(conditionName) ?: return
        // An absent name returns here, so unregisterReceiver, which throws for a receiver that is
        // not registered, is never reached for it.
        if (!conditions.remove(conditionName)) return
        // The receiver goes only when the medium's last condition leaves. Example: with
        // power-start and power-end both set, removing one keeps powerReceiver registered.
        if (conditions.none { receiverOf(it) == receiver }) unregisterReceiver(receiver)
    }

    /**
     * A null receiver reads the sticky battery intent without registering anything. EXTRA_PLUGGED
     * is 0 when unplugged, and a missing intent also counts as unplugged.
     */
    private fun isPowerConnected() =
        (registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0

    private fun isRegistedBtConnected() =
        App.database.getRegistedBtMac() != "null" && App.database.getLatestBtMac() == App.database.getRegistedBtMac()

    /** With the action delay on, acts after getActDelayTime() only if the power state still holds. */
    private fun afterActDelay(powerConnected: Boolean, act: () -> Unit) {
        if (!App.database.isSetActDelayTime()) { act(); return }
        // Example: power connects with a 10000 ms delay and is unplugged at 5000 ms. At 10000 ms
        // isPowerConnected() returns false rather than the true passed in, so nothing runs.
        handler.postDelayed({ if (isPowerConnected() == powerConnected) act() }, App.database.getActDelayTime())
    }

    private fun showFloating(what: String, msg: String? = null) {
        // The "for" extra names the panel the floating-view service shows; "msg" carries the error
        // text, if there is one.
        startService(Intent(this, Service_FloatingView::class.java).putExtra("for", what).putExtra("msg", msg))
    }

    private fun requestStart() {
        // With confirmation on, the start waits for the user on the floating panel instead of
        // launching.
        if (App.database.isConfirmUserStartSign()) showFloating("floatingConfirmStart") else startHelper()
    }

    private fun requestEnd() {
        if (App.database.isConfirmUserEndSign()) showFloating("floatingConfirmEnd") else endNavi()
    }

    fun startHelper() {
        val db = App.database
        // An unset package (the string "null") or one without a launch intent only shows the error
        // panel, and no start option is applied.
        val pkg = db.getSelectedPkg()
        if (pkg == "null") { showFloating("floatingErrorView", "자동실행 할 네비앱이 설정되지 않았습니다\n홈 탭에서 네비앱을 설정해주세요"); return }
        val launchIntent = packageManager.getLaunchIntentForPackage(pkg)
        if (launchIntent == null) { showFloating("floatingErrorView", "설정된 네비앱(${db.getSelectedAppName()})을 실행할 수 없습니다\n홈 탭에서 다시 설정해주세요"); return }

        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
        startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        if (db.isOnScreenOrientationOn()) setRotation(true)
        if (db.isOnWifiOn()) setWifi(true)
        if (db.isOnWifiOff()) setWifi(false)
        if (db.isOnBtOn()) BluetoothAdapter.getDefaultAdapter()?.enable()
        // The touch calls only queue work: the first one opens its screen, and the rest wait until
        // onAccessibilityEvent finishes the current screen. Example: with airplane-off and GPS-on
        // both set, the airplane screen opens now and the location screen opens after its switch
        // is handled.
        if (db.isOnAirplaneOff()) touch(airplaneTouch, false)
        if (db.isOnGpsOn()) touch(gpsTouch, true)
        if (db.isOnDataOn()) touch(dataTouch, true)
        if (db.isOnHotspotOn()) touch(hotspotTouch, true)
        if (db.isSetFloatingBtn()) showFloating("floatingBtn")
    }

    fun endNavi() {
        val db = App.database
        stopService(Intent(this, Service_FloatingView::class.java))
        val pkg = db.getSelectedPkg()
        // With no selected package, going home and killing the app are skipped, but the end
        // options below still apply.
        if (pkg != "null") {
            // Going home first puts the app in the background, and killBackgroundProcesses only
            // ends background processes.
            startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).killBackgroundProcesses(pkg)
        }
        if (db.isOffScreenOrientationOff()) setRotation(false)
        if (db.isOffWifiOn()) setWifi(true)
        if (db.isOffWifiOff()) setWifi(false)
        if (db.isOffBtOff()) BluetoothAdapter.getDefaultAdapter()?.disable()
        if (db.isOffAirplaneOn()) touch(airplaneTouch, true)
        if (db.isOffGpsOff()) touch(gpsTouch, false)
        if (db.isOffDataOff()) touch(dataTouch, false)
        if (db.isOffHotspotOff()) touch(hotspotTouch, false)
        if (db.isOffLockDeviceOn()) {
            val devicePolicyManager = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            // lockNow requires an active device admin, so it is called only when MyAdminReceiver
            // is active.
            if (devicePolicyManager.isAdminActive(ComponentName(this, MyAdminReceiver::class.java))) devicePolicyManager.lockNow()
        }
    }

    fun initializeTouchFlags() {
        // Clears every pending touch and the open screen, so later accessibility events click
        // nothing until touch() is called again.
        touches.forEach { it.wanted = null }
        currentTouch = null
    }

    private fun setRotation(on: Boolean) {
        Settings.System.putInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, if (on) 1 else 0)
    }

    private fun setWifi(on: Boolean) {
        (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled = on
    }

    private fun touch(touch: Touch, wanted: Boolean) {
        // A touch that is already pending is overwritten with the new value rather than queued
        // twice.
        touch.wanted = wanted
        if (currentTouch == null) openNextTouch()
    }

    private fun openNextTouch() {
        // Sets currentTouch to null when nothing is pending, which lets the next touch() open its
        // screen at once.
        currentTouch = touches.firstOrNull { it.wanted != null }
        currentTouch?.let { startActivity(Intent(it.intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Any event is handled while a touch is pending. The method returns early until the active
        // window holds a labelled row with a checkable node, so the touch stays pending until
        // then.
        val touch = currentTouch ?: return
        val (switch, row) = rootInActiveWindow?.let { findSwitch(it, touch.labels) } ?: return
        // The switch is clicked only when its state differs. Example: airplane mode is on and
        // wanted is false, so isChecked true differs and the click is sent; wanted true would
        // leave the switch alone.
        if (switch.isChecked != touch.wanted) row.performAction(AccessibilityNodeInfo.ACTION_CLICK)
        // The touch is done either way: it is cleared, Back leaves the settings screen, and the
        // next pending screen opens.
        touch.wanted = null
        performGlobalAction(GLOBAL_ACTION_BACK)
        openNextTouch()
    }

    /** The switch of the row whose text holds one of the labels, and what to click: the switch or its row. */
    private fun findSwitch(node: AccessibilityNodeInfo, labels: Array<out String>): Pair<AccessibilityNodeInfo, AccessibilityNodeInfo>? {
        // Lowercased so that the English labels match a capitalized title.
        val text = node.text?.toString()?.lowercase()
        if (text != null && labels.any { text.contains(it) }) {
            var row = node
            // Climbs to the nearest clickable ancestor and takes it as the row; if no ancestor is
            // clickable, it stops at the root.
            while (!row.isClickable && row.parent != null) row = row.parent
            // A switch that is not clickable is clicked through its row. If the row holds no
            // checkable node, the search goes on into this node's children.
            findCheckable(row)?.let { return it to (if (it.isClickable) it else row) }
        }
        // Depth-first search: the first match in child order wins.
        for (i in 0 until node.childCount) node.getChild(i)?.let { findSwitch(it, labels) }?.let { return it }
        return null
    }

    private fun findCheckable(node: AccessibilityNodeInfo): AccessibilityNodeInfo? {
        // Returns the node itself or its first checkable descendant in depth-first order.
        if (node.isCheckable) return node
        for (i in 0 until node.childCount) node.getChild(i)?.let { findCheckable(it) }?.let { return it }
        return null
    }

    override fun onInterrupt() {}
}
