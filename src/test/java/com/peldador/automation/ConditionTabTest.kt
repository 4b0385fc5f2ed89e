/*
 * Checks the condition tab of the main activity. Each switch stores its flag and starts the
 * service with a register or unregister command. Device conditions without a registered device
 * show a reminder toast. The paid power-and-Bluetooth switch needs a VIP ticket and is kept in
 * step with the power and Bluetooth conditions.
 */
package com.peldador.automation

import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ConditionTabTest {

    @Before
    fun setUp() = grantPermissions()

    /**
     * Clears what launching started, so nextService() then sees only the commands the tab sends.
     */
    private fun conditionTab() = launchMain().get().tab(1).also { clearStarted() }

    /**
     * Takes the next started service intent and checks that it is a broadcast command for that
     * condition with the given registration.
     */
    private fun assertRegistration(condition: Int, registration: String) {
        val intent = nextService()!!
        assertEquals("broadcast", intent.getStringExtra("for"))
        assertEquals(app.getString(condition), intent.getStringExtra("conditionName"))
        assertEquals(registration, intent.getStringExtra("broadcast"))
    }

    @Test
    fun eachSwitchStoresItsFlagAndRegistersItsCondition() {
        val tab = conditionTab()
        val conditions = listOf(
                Triple("충전 시 네비 실행", R.string.start_when_power_conn) { db.isStartWhenPowerConn() },
                Triple("등록된 WIFI 연결 시 네비 실행", R.string.start_when_wifi_conn) { db.isStartWhenWifiConn() },
                Triple("등록된 블루투스 연결 시 네비 실행", R.string.start_when_bt_conn) { db.isStartWhenBtConn() },
                Triple("충전 해제 시 네비 종료", R.string.end_when_power_disconn) { db.isEndWhenPowerDisconn() },
                Triple("등록된 WIFI 해제 시 네비 종료", R.string.end_when_wifi_disconn) { db.isEndWhenWifiDisconn() },
                Triple("등록된 블루투스 해제 시 네비 종료", R.string.end_when_bt_disconn) { db.isEndWhenBtDisconn() })
        // Each switch is clicked on and then off. The first click must store true and send regist;
        // the second must store false and send unregist.
        for ((text, condition, stored) in conditions) {
            tab.row(text).performClick()
            assertTrue(text, stored())
            assertRegistration(condition, "regist")
            tab.row(text).performClick()
            assertFalse(text, stored())
            assertRegistration(condition, "unregist")
        }
    }

    @Test
    fun aDeviceConditionWithNoRegisteredDeviceShowsItsReminder() {
        val tab = conditionTab()
        // Both device reminders show while no device is registered. Once a Wi-Fi address is
        // stored, the Wi-Fi row shows no toast.
        tab.row("등록된 WIFI 해제 시 네비 종료").performClick()
        assertEquals("설정 탭에서 WIFI장치를 등록해주세요", ShadowToast.getTextOfLatestToast())
        tab.row("등록된 블루투스 연결 시 네비 실행").performClick()
        assertEquals("설정 탭에서 블루투스 장치를 등록해주세요", ShadowToast.getTextOfLatestToast())

        db.setRegistedWifiMac("11:22:33:44:55:66")
        // Clears the earlier toasts, so the null check sees only this click.
        ShadowToast.reset()
        tab.row("등록된 WIFI 연결 시 네비 실행").performClick()
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun thePaidPowerAndBluetoothSwitchIsRefusedWithoutAVipTicket() {
        val tab = conditionTab()
        val combined = tab.row("등록된 블루투스와 전원 모두 연결 시 네비 실행") as Switch
        // Without the ticket the click is refused: the switch stays unchecked, the flag stays
        // false and no command is sent.
        combined.performClick()
        assertEquals("유료 이용권으로 이용가능합니다", ShadowToast.getTextOfLatestToast())
        assertFalse(combined.isChecked)
        assertFalse(db.isStartWhenPowerAndBtConn())
        assertNull(nextService())
    }

    @Test
    fun thePowerAndBluetoothSwitchTurnsBothOnAndIsClearedWithEither() {
        db.setVipTicket(true)
        val tab = conditionTab()
        tab.row("등록된 블루투스와 전원 모두 연결 시 네비 실행").performClick()
        assertTrue(db.isStartWhenPowerAndBtConn())
        // Turning the switch on shows a dialog. After idle(), the power and Bluetooth conditions
        // are stored, checked and registered.
        assertTrue(latestDialog().message().startsWith("블루투스 연결을 감지 후"))
        idle()
        assertTrue(db.isStartWhenPowerConn() && db.isStartWhenBtConn())
        assertTrue((tab.row("충전 시 네비 실행") as Switch).isChecked)
        assertTrue((tab.row("등록된 블루투스 연결 시 네비 실행") as Switch).isChecked)
        assertRegistration(R.string.start_when_power_conn, "regist")
        assertRegistration(R.string.start_when_bt_conn, "regist")

        // Turning the Bluetooth condition off also clears the combined one.
        tab.row("등록된 블루투스 연결 시 네비 실행").performClick()
        idle()
        assertFalse(db.isStartWhenPowerAndBtConn())
        assertFalse((tab.row("등록된 블루투스와 전원 모두 연결 시 네비 실행") as Switch).isChecked)

        // Bluetooth and the combined switch are turned on again; then turning power off clears the
        // combined one as well.
        tab.row("등록된 블루투스 연결 시 네비 실행").performClick()
        tab.row("등록된 블루투스와 전원 모두 연결 시 네비 실행").performClick()
        tab.row("충전 시 네비 실행").performClick()
        idle()
        assertFalse(db.isStartWhenPowerAndBtConn())
    }
}
