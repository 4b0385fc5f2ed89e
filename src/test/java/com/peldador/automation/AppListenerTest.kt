/*
 * Drives Service_AppListener under Robolectric. Each test stores flags, sends commands straight to
 * onStartCommand or broadcasts through the app, then checks the activities, services, settings and
 * system shadows that result. setUp installs and selects the navigation package, turns the action
 * delay off and marks power as unplugged before the service is created, so every test starts from
 * the same state. connect() calls onServiceConnected by reflection, as the system does when it
 * binds. plugged, wifi and bluetooth build exactly the intents the receivers read.
 */
package com.peldador.automation

import android.accessibilityservice.AccessibilityService
import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView
import com.peldador.automation.Receiver.MyAdminReceiver
import com.peldador.automation.Service.Service_AppListener
import com.peldador.automation.Service.Service_FloatingView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class AppListenerTest {

    private lateinit var service: Service_AppListener

    /**
     * Two distinct addresses: registedMac is stored as the registered device, and otherMac is any
     * other device.
     */
    private val registedMac = "00:11:22:33:44:55"
    private val otherMac = "66:77:88:99:AA:BB"

    @Before
    fun setUp() {
        installNavi()
        db.setSelectedPkg(NAVI_PKG)
        // The delay is off so conditions act at once; theDelayActsOnlyIfThePowerStateHeld turns it
        // back on.
        db.setSetActDelayTime(false)
        // A sticky unplugged battery intent keeps isPowerConnected() false until a test plugs in.
        plugged(false)
        // Built with create() only, so no receiver is registered until connect() or a register
        // command.
        service = Robolectric.buildService(Service_AppListener::class.java).create().get()
    }

    /** The system binds the accessibility service: it registers the conditions that are on. */
    private fun connect() = ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")

    private fun command(intent: Intent) = service.onStartCommand(intent, 0, 1)

    private fun method(name: String) = command(Intent().putExtra("for", "method").putExtra("method", name))

    private fun broadcast(intent: Intent) {
        // Broadcasts are delivered on the main looper, and idle() runs them before any assertion.
        app.sendBroadcast(intent)
        idle()
    }

    /**
     * Replaces the sticky battery intent that isPowerConnected() reads. BATTERY_PLUGGED_AC is
     * nonzero, which the service counts as plugged.
     */
    private fun plugged(on: Boolean) = app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_PLUGGED, if (on) BatteryManager.BATTERY_PLUGGED_AC else 0))

    /**
     * A null address sends a DISCONNECTED state with no BSSID; a non-null address sends CONNECTED
     * with that BSSID.
     */
    private fun wifi(connectedTo: String?) = broadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            .putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                    if (connectedTo != null) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, connectedTo != null))
            .putExtra(WifiManager.EXTRA_BSSID, connectedTo))

    private fun bluetooth(action: String, mac: String) =
            broadcast(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance(mac)))

    private fun assertNaviStarted() = assertEquals(NAVI_PKG, nextActivity()?.component?.packageName)

    private fun assertHomeShown() = assertTrue(nextActivity()!!.hasCategory(Intent.CATEGORY_HOME))

    private fun assertNothingStarted() = assertNull(nextActivity())

    /**
     * Skips other started services, such as command intents, up to the next floating-view intent.
     * It throws if none is left.
     */
    private fun nextFloating(): Intent = generateSequence { nextService() }
            .first { it.component?.className == Service_FloatingView::class.java.name }

    @Test
    fun aStartConditionSwitchedOnInTheConditionTabStartsTheSelectedApp() {
        grantPermissions()
        db.setOnWifiOn(true)
        val wifiManager = app.getSystemService(WifiManager::class.java)
        wifiManager.isWifiEnabled = false
        // Clicking the power-start row on the condition tab starts the service with a register
        // command, which the next line hands to the service.
        launchMain().get().tab(1).also { clearStarted() }.row("충전 시 네비 실행").performClick()
        command(nextService()!!)

        broadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        assertNaviStarted()
        // Wi-Fi was off, and the on_wifi option switched it on during the start.
        assertTrue(wifiManager.isWifiEnabled)
        assertEquals("floatingBtn", nextFloating().getStringExtra("for"))
    }

    @Test
    fun anEndConditionClosesTheAppAndAppliesTheEndOptions() {
        db.setEndWhenPowerDisconn(true)
        db.setOffBtOff(true)
        db.setOffScreenOrientationOff(true)
        // Rotation and Bluetooth start out on, so the end options have something to switch off.
        Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        connect()

        broadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        assertHomeShown()
        // The shadow records the package passed to killBackgroundProcesses.
        assertEquals(NAVI_PKG, shadowOf(app.getSystemService(ActivityManager::class.java)).backgroundPackage)
        assertEquals(Service_FloatingView::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled)
        assertEquals(0, Settings.System.getInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION))
    }

    @Test
    fun unregisteredConditionsDoNothing() {
        db.setStartWhenPowerConn(true)
        connect()
        command(Intent().putExtra("for", "broadcast").putExtra("broadcast", "unregist")
                .putExtra("conditionName", app.getString(R.string.start_when_power_conn)))
        // Unregistering the only power condition also unregisters powerReceiver, so plugging in
        // starts nothing.
        broadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        assertNothingStarted()
    }

    @Test
    fun theRegisteredDevicesAddressDecides() {
        db.setRegistedWifiMac(registedMac)
        db.setRegistedBtMac(registedMac)
        // Registers all four device conditions: Wi-Fi and Bluetooth each get one receiver that
        // serves both of their conditions.
        listOf(R.string.start_when_wifi_conn, R.string.end_when_wifi_disconn, R.string.start_when_bt_conn, R.string.end_when_bt_disconn)
            .forEach { command(Intent().putExtra("for", "broadcast").putExtra("broadcast", "regist").putExtra("conditionName", app.getString(it))) }

        // Another access point connecting and then dropping neither starts nor ends, because only
        // the registered address counts.
        wifi(otherMac)
        wifi(null)
        assertNothingStarted()
        wifi(registedMac)
        assertNaviStarted()
        // This drop ends the app because the latest BSSID was the registered one.
        wifi(null)
        assertHomeShown()

        // The same check for Bluetooth: only the registered device's connection and disconnection
        // act.
        bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, otherMac)
        bluetooth(BluetoothDevice.ACTION_ACL_DISCONNECTED, otherMac)
        assertNothingStarted()
        bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, registedMac)
        assertNaviStarted()
        bluetooth(BluetoothDevice.ACTION_ACL_DISCONNECTED, registedMac)
        assertHomeShown()
    }

    @Test
    fun confirmSignShowsTheConfirmPanelWhoseButtonStarts() {
        db.setConfirmUserStartSign(true)
        db.setStartWhenPowerConn(true)
        connect()
        broadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        // With confirmation on, the power connection only sends the confirm panel.
        assertNothingStarted()
        val confirm = nextFloating()
        assertEquals("floatingConfirmStart", confirm.getStringExtra("for"))

        // The confirm intent is fed to a real floating-view service so its start image can be
        // clicked; the click sends the startHelper() command back.
        val panel = Robolectric.buildService(Service_FloatingView::class.java, confirm).create().startCommand(0, 1).get()
        panel.floatingConfirmView.findViewById<ImageView>(R.id.floatingConfirmImg).performClick()
        command(nextService()!!.also { assertEquals("startHelper()", it.getStringExtra("method")) })
        assertNaviStarted()
    }

    @Test
    fun anAppThatCannotStartShowsTheErrorPanel() {
        // The string "null" is the unset package. A package with no launch intent gives the second
        // error, and neither case starts an activity.
        db.setSelectedPkg("null")
        method("startHelper()")
        assertTrue(nextFloating().getStringExtra("msg")!!.startsWith("자동실행 할 네비앱이 설정되지 않았습니다"))
        db.setSelectedPkg("com.example.removed")
        method("startHelper()")
        val error = nextFloating()
        assertEquals("floatingErrorView", error.getStringExtra("for"))
        assertNothingStarted()

        val panel = Robolectric.buildService(Service_FloatingView::class.java, error).create().startCommand(0, 1).get()
        // The inquire image on the error panel opens inquire_uri.
        panel.floatingErrorView.findViewById<ImageView>(R.id.floatingInquireImg).performClick()
        assertEquals(app.getString(R.string.inquire_uri), nextActivity()!!.dataString)
    }

    @Test
    fun theDelayActsOnlyIfThePowerStateHeld() {
        db.setSetActDelayTime(true)
        db.setActDelayTime(10_000L)
        db.setStartWhenPowerConn(true)
        connect()

        // Plugged in before the broadcast, so the re-check after 10000 ms still sees power.
        plugged(true)
        broadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        assertNothingStarted()
        idleFor(10_000)
        assertNaviStarted()

        // In the second round power is unplugged during the delay, so the re-check fails and
        // nothing starts.
        broadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        plugged(false)
        idleFor(10_000)
        assertNothingStarted()
    }

    @Test
    fun powerAndBluetoothNeedsBoth() {
        db.setStartWhenPowerAndBtConn(true)
        db.setStartWhenPowerConn(true)
        db.setStartWhenBtConn(true)
        db.setRegistedBtMac(registedMac)
        connect()

        // Power alone starts nothing: the registered device is not yet the latest Bluetooth
        // connection.
        broadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        assertNothingStarted()
        // The device alone starts nothing: the sticky battery intent still says unplugged.
        bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, registedMac)
        assertNothingStarted()
        plugged(true)
        broadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        assertNaviStarted()

        // Reconnecting the device while still plugged in starts the app again.
        bluetooth(BluetoothDevice.ACTION_ACL_DISCONNECTED, registedMac)
        bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, registedMac)
        assertNaviStarted()
    }

    /** The airplane-mode screen, its switch on. */
    private fun airplaneScreen(): AccessibilityNodeInfo {
        // A clickable row holding the label and a checked switch. findSwitch climbs from the text
        // to this row and clicks the row, since the switch itself is not clickable.
        val row = AccessibilityNodeInfo.obtain().apply { isClickable = true }
        shadowOf(row).addChild(AccessibilityNodeInfo.obtain().apply { text = "비행기 모드" })
        shadowOf(row).addChild(AccessibilityNodeInfo.obtain().apply { isCheckable = true; isChecked = true })
        val root = AccessibilityNodeInfo.obtain()
        shadowOf(root).addChild(row)
        shadowOf(service as AccessibilityService).setRootInActiveWindow(root)
        return row
    }

    private fun settingsEvent() = service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))

    @Test
    fun anOptionNoAppMaySwitchIsTouchedOnItsSettingsScreen() {
        db.setOnAirplaneOff(true)
        method("startHelper()")
        // the last started comes first: the settings screen opened over the navigation app
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, nextActivity()!!.action)
        assertNaviStarted()
        val row = airplaneScreen()
        settingsEvent()
        // The switch was on and airplane-off wants false, so the row is clicked once and Back then
        // leaves the screen.
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(row).performedActions)
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service as AccessibilityService).globalActionsPerformed)
    }

    @Test
    fun initializeTouchFlagsClearsAPendingTouch() {
        db.setOnAirplaneOff(true)
        method("startHelper()")
        method("initializeTouchFlags()")
        val row = airplaneScreen()
        settingsEvent()
        // With the flags cleared, the event finds no current touch and clicks nothing.
        assertTrue(shadowOf(row).performedActions.isEmpty())
    }

    @Test
    fun theDeviceLocksOnEndOnlyWithAnActiveAdmin() {
        db.setOffLockDeviceOn(true)
        val keyguard = app.getSystemService(KeyguardManager::class.java)
        method("endNavi()")
        // Without an active admin, endNavi skips lockNow and the keyguard stays unlocked.
        assertFalse(keyguard.isKeyguardLocked)
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(ComponentName(app, MyAdminReceiver::class.java))
        method("endNavi()")
        assertTrue(keyguard.isKeyguardLocked)
    }
}
