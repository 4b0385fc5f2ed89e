/*
 * Exercises tab 2, a list of switch rows backed by SettingsAdapter items. One test clicks every
 * free FlagItem switch and checks that its tag became true in the "MyDB" shared preferences. The
 * other follows the device-lock switch through three cases: admin not active with the settings
 * screen present, the screen missing, and admin active. The taller screen lets every row be laid
 * out at once, so holderAt finds a holder at each position.
 */
package com.peldador.automation

import android.content.ComponentName
import android.content.DialogInterface
import android.support.v7.widget.RecyclerView
import android.widget.Switch
import com.peldador.automation.Receiver.MyAdminReceiver
import com.peldador.automation.dialog2.SettingsAdapter
import com.peldador.automation.settings2.FlagItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class OptionsTabTest {

    @Before
    fun setUp() = grantPermissions()

    @Test
    fun eachSwitchStoresItsFlag() {
        val tab = launchMain().get().tab(2)
        val items = (tab.adapter as SettingsAdapter).itemList
        val prefs = app.getSharedPreferences("MyDB", 0)
        // Rows that are not FlagItems drop out through the safe cast, and paid flags through
        // isPaid.
        val free = items.indices.filter { (items[it] as? FlagItem)?.isPaid == false }
        // The count is pinned, so adding a free flag or making one paid breaks this line first.
        assertEquals(16, free.size)
        for (position in free) {
            val tag = (items[position] as FlagItem).tag
            tab.holderAt(position).findViewById<Switch>(R.id.mySwitch).performClick()
            // The tag is passed as the failure message, so a failure names the flag that did not
            // store.
            assertTrue(tag, prefs.getBoolean(tag, false))
        }
        // Reads several of the same flags back through the database's typed getters.
        assertTrue(db.isOnScreenOrientationOn() && db.isOnHotspotOn() && db.isOffWifiOn() && db.isOffHotspotOff())
    }

    @Test
    fun theLockSwitchAsksForDeviceAdminRightsWhenNotActive() {
        // The lock switch needs the paid ticket to take effect.
        db.setVipTicket(true)
        val tab = launchMain().get().tab(2)
        clearStarted()
        // The flag is stored before the admin request is answered.
        tab.row("기기 잠그기").performClick()
        assertTrue(db.isOffLockDeviceOn())
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("com.android.settings.DeviceAdminSettings", nextActivity()!!.component!!.className)

        // A device whose settings have no such screen
        shadowOf(app).checkActivities(true)
        // The first click turns the switch off and the second turns it on again, which brings the
        // request dialog back.
        tab.row("기기 잠그기").performClick()
        tab.row("기기 잠그기").performClick()
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("디바이스 관리자 목록을 열 수 없습니다", ShadowToast.getTextOfLatestToast())

        // With the admin active, no request
        tab.row("기기 잠그기").performClick()
        // Dialog count taken after the switch was turned off; once the admin is active, turning it
        // on must add no dialog.
        val dialogs = ShadowDialog.getShownDialogs().size
        shadowOf(app.getSystemService(android.app.admin.DevicePolicyManager::class.java))
            .setActiveAdmin(ComponentName(app, MyAdminReceiver::class.java))
        tab.row("기기 잠그기").performClick()
        assertTrue(db.isOffLockDeviceOn())
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
    }
}
