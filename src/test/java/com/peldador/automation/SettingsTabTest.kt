/*
 * Drives tab 4, the settings list, with permissions granted; settingsTab drains the intents
 * started at launch, so nextActivity sees only those a test causes. Switch rows are found through
 * row() and cast to Switch, since the switch itself carries the row text. Tests cover the
 * floating-button switch and its dialog, the paid confirm-sign switches, and the action-delay
 * picker. Others cover registering and clearing Wi-Fi and Bluetooth devices taken from shadow
 * system services, and the repair, version, update and permission rows.
 */
package com.peldador.automation

import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.net.wifi.WifiManager
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.NumberPicker
import android.widget.Switch
import com.peldador.automation.MainPage.Activity_Permission
import com.peldador.automation.dialog.DelayTimeDialog
import com.peldador.automation.dialog.DeviceListDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class SettingsTabTest {

    @Before
    fun setUp() = grantPermissions()

    private fun settingsTab() = launchMain().get().tab(4).also { clearStarted() }

    /**
     * The cast throws ClassCastException if the first matching view is a plain TextView.
     */
    private fun RecyclerView.switch(text: String) = row(text) as Switch

    @Test
    fun floatingButtonIsKeptOnlyByConfirm() {
        val tab = settingsTab()
        val floating = "네비 실행시 수동종료 버튼 띄우기"
        tab.switch(floating).performClick()
        // One click alone does not set the flag; only the dialog's positive button does.
        assertFalse(db.isSetFloatingBtn())

        tab.switch(floating).performClick()
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(db.isSetFloatingBtn())

        // Both the negative and the neutral button must leave the flag unset and the switch
        // unchecked.
        for (button in listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)) {
            tab.switch(floating).performClick()
            tab.switch(floating).performClick()
            latestDialog().press(button)
            assertFalse(db.isSetFloatingBtn())
            assertFalse(tab.switch(floating).isChecked)
        }
        // Checks the first activity still queued, which one of the dialog presses in the loop
        // started with the video link.
        assertTrue(nextActivity()!!.dataString!!.startsWith("https://youtu.be/"))
    }

    @Test
    fun confirmSignsArePaidAndCheckedOnConfirm() {
        val tab = settingsTab()
        tab.switch("자동실행 전 사용자의 동의를 받기").performClick()
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        // Without the paid ticket, confirming shows this toast and the switch is turned back off.
        assertEquals("유료 이용권으로 이용가능합니다", ShadowToast.getTextOfLatestToast())
        assertFalse(db.isConfirmUserStartSign())
        assertFalse(tab.switch("자동실행 전 사용자의 동의를 받기").isChecked)

        // With the ticket, the same confirmation stores the flag.
        db.setVipTicket(true)
        tab.switch("자동실행 전 사용자의 동의를 받기").performClick()
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(db.isConfirmUserStartSign())
        tab.switch("자동종료 전 사용자의 동의를 받기").performClick()
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(db.isConfirmUserEndSign())
    }

    @Test
    fun actionDelayShowsTheStoredSecondsAndStoresThePicked() {
        // Stored in milliseconds; the picker shows 15_000 / 1000 = 15 seconds.
        db.setActDelayTime(15_000L)
        val tab = settingsTab()
        tab.switch("동작 지연시간 설정").performClick()
        assertFalse(db.isSetActDelayTime())

        tab.switch("동작 지연시간 설정").performClick()
        // Back does not close this dialog, so the choice must come from a button.
        latestDialog().onBackPressed()
        assertTrue(latestDialog().isShowing)
        // The positive button opens DelayTimeDialog, which becomes the latest dialog.
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        val dialog = latestDialog() as DelayTimeDialog
        val picker = dialog.findViewById<NumberPicker>(Resources.Id.actDelayNumberPicker)
        assertEquals(15, picker.value)
        // The picker allows 7 to 60 seconds.
        assertEquals(7, picker.minValue)
        assertEquals(60, picker.maxValue)
        // Picking 30 stores 30 * 1000 = 30_000 ms and sets the delay flag.
        picker.value = 30
        dialog.findViewById<Button>(Resources.Id.setActDelayTimeBtn).performClick()
        assertEquals(30_000L, db.getActDelayTime())
        assertTrue(db.isSetActDelayTime())
        assertEquals("30초로 설정됐습니다", ShadowToast.getTextOfLatestToast())
        // Cancel only closes the dialog; the stored value stays.
        dialog.findViewById<Button>(Resources.Id.cancelActDelayTimeBtn).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun deviceRegistration() {
        // Wi-Fi on and connected, so the device list has a current network to offer.
        val wifiManager = app.getSystemService(WifiManager::class.java)
        wifiManager.isWifiEnabled = true
        shadowOf(wifiManager).setConnectionInfo(ShadowWifiInfo.newInstance().also {
            shadowOf(it).setSSID("HomeWifi")
            shadowOf(it).setBSSID("aa:bb:cc:dd:ee:ff")
        })
        val car = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").also { shadowOf(it).setName("Car") }
        // Bluetooth on, with one bonded device, "Car".
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(car))

        settingsTab().row("WIFI / 블루투스 장치등록 및 해제").performClick()
        // The device list is filled after a delay.
        idleFor(100)
        val list = (latestDialog() as DeviceListDialog).findViewById<RecyclerView>(Resources.Id.dialogRecyclerView)
        // The row text includes the quotes around the SSID.
        list.row("\"HomeWifi\"").performClick()
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        // Registration stores the BSSID, not the network name.
        assertEquals("aa:bb:cc:dd:ee:ff", db.getRegistedWifiMac())
        list.row("Car").performClick()
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("00:11:22:33:44:55", db.getRegistedBtMac())
        assertEquals("Car", db.getRegistedBtName())
        // the registered rows are the last of each group
        assertEquals("\"HomeWifi\"", list.holderAt(list.adapter!!.itemCount - 3).findViewById<android.widget.TextView>(R.id.textDescription).text)
        assertEquals("Car", list.holderAt(list.adapter!!.itemCount - 1).findViewById<android.widget.TextView>(R.id.textDescription).text)

        // Clicking the registered row asks to unregister it.
        list.holderAt(list.adapter!!.itemCount - 1).findViewById<android.widget.TextView>(R.id.textDescription).performClick()
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        // Cleared values read back as the string "null".
        assertEquals("null", db.getRegistedBtMac())
        assertEquals("null", db.getRegistedBtName())
    }

    @Test
    fun repairVersionUpdateAndPermissionRows() {
        val tab = settingsTab()
        tab.row("오작동 해결 시도").performClick()
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        // The repair row sends the same touch-flag reset request that main sends on resume.
        assertEquals("initializeTouchFlags()", nextService()!!.getStringExtra("method"))

        tab.row("현재버전의 업데이트 내용").performClick()
        // The update notes come straight from the now_version_info string.
        assertEquals(app.getString(R.string.now_version_info), latestDialog().message())

        tab.row("업데이트 확인 바로가기").performClick()
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("market://details?id=com.peldador.automation", nextActivity()!!.dataString)

        tab.row("허용된 권한 확인").performClick()
        // The permission row opens the permission screen with no dialog.
        assertEquals(Activity_Permission::class.java.name, nextActivity()!!.component!!.className)
    }
}
