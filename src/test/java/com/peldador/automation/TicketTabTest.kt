/*
 * Drives tab 3, the ticket tab, watching billing, rewarded ads and alarms. A purchase goes through
 * only when a test has added a Purchase for the requested product to BillingClient.testPurchases;
 * otherwise launchBillingFlow reports USER_CANCELED. A restart shows as an alarm whose
 * PendingIntent targets main, while main finishes. Reverification is reached three ways: from the
 * tab row, from a launch intent carrying "verifyTicket" in "data", and from that intent delivered
 * to a running instance.
 */
package com.peldador.automation

import android.app.AlarmManager
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.peldador.automation.MainPage.Activity_Main
import com.peldador.billing.ui.dialog.SkuListDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class TicketTabTest {

    @Before
    fun setUp() = grantPermissions()

    @After
    fun tearDown() = BillingClient.testPurchases.clear()

    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /** Buys through the paid-ticket row's product list, as a user does. */
    private fun buyPaidTicket(): Activity_Main {
        val main = launchMain().get()
        main.tab(3).row("유료 이용권 구매하기").performClick()
        idle()
        val products = latestDialog() as SkuListDialog
        // The product dialog fills the window in both directions.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, products.window!!.attributes.width)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, products.window!!.attributes.height)
        // Clicking the first product's layout starts the billing flow for that product.
        products.findViewById<RecyclerView>(Resources.Id.dialogRecyclerView).holderAt(0)
            .findViewById<View>(Resources.Id.skuLayout).performClick()
        idle()
        return main
    }

    @Test
    fun buyingWithNoPurchaseStoresNoVipTicket() {
        val main = buyPaidTicket()
        assertFalse(db.isVipTicket())
        // Even with nothing bought, the ticket is marked as verified now.
        assertTrue(db.isVerifiedVipTicketNow())
        // No restart is scheduled when nothing was bought.
        assertNull(alarms.nextScheduledAlarm)
        assertFalse(main.isFinishing)
    }

    @Test
    fun aPurchaseStoresTheVipTicketClearsTheFreeOneAndRestarts() {
        db.setFreeTicket(true)
        // The billing client reports only purchases whose sku equals the requested product. This
        // sku must match the first row's product, or the flow ends as cancelled.
        BillingClient.testPurchases.add(Purchase(app.getString(R.string.subs_12_month)))
        val main = buyPaidTicket()
        assertTrue(db.isVipTicket())
        assertFalse(db.isFreeTicket())
        assertEquals("이용권 구매완료 !\n앱을 재시작합니다", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity_Main::class.java.name,
                shadowOf(alarms.nextScheduledAlarm!!.operation).savedIntent.component!!.className)
        assertTrue(main.isFinishing)
    }

    private fun assertReverifiedWithNoPurchase(main: Activity_Main) {
        // Confirming reverification finds no purchase, so the VIP ticket is cleared. Paid options
        // such as the start confirm-sign are cleared along with it.
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertFalse(db.isVipTicket())
        assertFalse(db.isConfirmUserStartSign())
        assertEquals("재인증 완료 !\n앱을 재시작 합니다", ShadowToast.getTextOfLatestToast())
        assertNotNull(alarms.nextScheduledAlarm)
        assertTrue(main.isFinishing)
    }

    private fun vipWithAPaidOption() {
        db.setVipTicket(true)
        // A paid option is switched on, so the reverification can be seen to clear it.
        db.setConfirmUserStartSign(true)
    }

    @Test
    fun reverifyFromTheTicketTab() {
        vipWithAPaidOption()
        val main = launchMain().get()
        main.tab(3).row("유료 이용권 재인증").performClick()
        assertEquals("재인증 하시겠습니까?", latestDialog().findViewById<android.widget.TextView>(
                android.support.v7.appcompat.R.id.alertTitle).text)
        assertReverifiedWithNoPurchase(main)
    }

    @Test
    fun reverifyFromALaunchWithVerifyTicket() {
        vipWithAPaidOption()
        // This launch intent opens the reverification dialog at startup.
        assertReverifiedWithNoPurchase(launchMain(Intent(app, Activity_Main::class.java).putExtra("data", "verifyTicket")).get())
    }

    @Test
    fun reverifyReachesARunningInstance() {
        vipWithAPaidOption()
        val controller = launchMain()
        // Delivered through onNewIntent to the activity already running.
        controller.newIntent(Intent(app, Activity_Main::class.java).putExtra("data", "verifyTicket"))
        assertReverifiedWithNoPurchase(controller.get())
    }

    private fun askForFreeTicket(): RecyclerView {
        val tab = launchMain().get().tab(3)
        tab.row("무료 이용권 받기").performClick()
        // The positive button starts loading the rewarded ad.
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        return tab
    }

    @Test
    fun theRewardedAdGivesTheFreeTicket() {
        val tab = askForFreeTicket()
        assertTrue(db.isFreeTicket())
        assertEquals("무료 이용권 지급 완료", ShadowToast.getTextOfLatestToast())
        // The static loading dialog shown while the ad loads must be closed once the reward is
        // given.
        assertFalse(Activity_Main.getLoadingDialog().isShowing)
        tab.row("무료 이용권을 사용중입니다")
    }

    @Test
    fun withATicketHeldOnlyTheToastShows() {
        db.setFreeTicket(true)
        // When a ticket is already held, the row shows different text and only a toast appears.
        askForFreeTicket().row("무료 이용권을 사용중이시군요")
        assertEquals("이미 무료 이용권을 사용중이시네요 : )", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFailedAdLoadShowsItsToastAndClosesTheLoadingDialog() {
        val tab = launchMain().get().tab(3)
        // A null active network makes the ad load fail; the toast includes the load's error code.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        tab.row("무료 이용권 받기").performClick()
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertFalse(db.isFreeTicket())
        assertEquals("광고 로드 실패(2). 인터넷 연결 확인 및 광고 차단 앱을 중지해주세요", ShadowToast.getTextOfLatestToast())
        assertFalse(Activity_Main.getLoadingDialog().isShowing)
    }

    @Test
    fun manageTicketAndInquireOpenTheirLinks() {
        val tab = launchMain().get().tab(3)
        clearStarted()
        tab.row("내 이용권 관리").performClick()
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        // Confirming opens the store's subscriptions page.
        assertEquals("https://play.google.com/store/account/subscriptions", nextActivity()!!.dataString)
        tab.row("문의하기").performClick()
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.inquire_uri), nextActivity()!!.dataString)
    }
}
