/*
 * Checks the main activity as a whole with permissions granted. It checks one row on each of the
 * five tabs, the service intent sent on resume, and how the stored VIP ticket decides whether the
 * loading dialog and the banner ad appear.
 */
package com.peldador.automation

import android.view.View
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class MainScreenTest {

    @Before
    fun setUp() = grantPermissions()

    @Test
    fun eachTabShowsItsFragmentsRows() {
        val main = launchMain().get()
        // Only this text is compared in full; the other rows rely on row() throwing when no text
        // starts with the prefix.
        assertEquals("위 이미지를 눌러 자동으로\n실행/종료 할 네비앱을 설정해주세요", main.tab(0).row("위 이미지").text.toString())
        main.tab(1).row("충전 시 네비 실행")
        main.tab(2).row("화면자동회전 켜기")
        main.tab(3).row("무료 이용권 받기")
        main.tab(4).row("네비 실행시 수동종료 버튼 띄우기")
        // Going back to tab 0 last checks that its rows are rebuilt after switching away.
        main.tab(0).row("앱 이름 : 네비 자동실행")
    }

    @Test
    fun resumingAsksTheServiceToClearItsTouchFlags() {
        launchMain()
        val intent = nextService()!!
        // The service request names its kind in "for" and the method to run, as a string, in
        // "method".
        assertEquals("method", intent.getStringExtra("for"))
        assertEquals("initializeTouchFlags()", intent.getStringExtra("method"))
    }

    @Test
    fun adsLoadThroughTheStandIn() {
        val main = launchMain().get()
        // single() fails unless exactly one dialog was shown during launch; by the time launchMain
        // returns, that dialog is closed.
        val loading = ShadowDialog.getShownDialogs().single()
        assertFalse(loading.isShowing)
        assertEquals(View.VISIBLE, main.findViewById<AdView>(R.id.bannerAdView).visibility)
    }

    @Test
    fun aVipHolderSeesNoAds() {
        db.setVipTicket(true)
        val main = launchMain().get()
        // With the VIP ticket, no loading dialog is shown at all.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        assertEquals(View.GONE, main.findViewById<AdView>(R.id.bannerAdView).visibility)
    }
}
