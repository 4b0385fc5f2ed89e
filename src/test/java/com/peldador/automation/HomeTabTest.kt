/*
 * Drives the first bottom-nav tab of the main screen. Before each test, the three permissions are
 * granted and a navigation app is registered with the package manager. Tapping the header image
 * opens the installed-app list, where an app is picked and then cleared again; the result is read
 * back through App.database. Other tests check that an entry without an icon leaves the other
 * icons alone, that reattaching the home fragment rebuilds a list of the same size, and which
 * intents the info rows start. Dialogs are read as whichever one the shadow recorded last.
 */
package com.peldador.automation

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import com.peldador.automation.MainPage.AppInfoFragment
import com.peldador.automation.dialog.InstalledAppListDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class HomeTabTest {

    @Before
    fun setUp() {
        // Without the three permissions, the main screen finishes and opens the permission screen,
        // as PermissionScreenTest checks, so tab 0 would never appear.
        grantPermissions()
        // Gives the installed-app dialog a row labelled NAVI_NAME, with an icon, to pick.
        installNavi()
    }

    @Test
    fun pickingAnAppStoresItAndALongPressClearsIt() {
        // Position 0 of the home list is the header row that carries headerImg.
        val home = launchMain().get().tab(0)
        home.holderAt(0).findViewById<ImageView>(R.id.headerImg).performClick()
        // The loading message is shown first; the list dialog replaces it as the latest dialog
        // only once the looper is advanced.
        assertEquals("설치된 앱 목록을 불러오는 중", latestDialog().message())
        // Moves the main looper clock forward 100 ms, so delayed posts such as building the app
        // list run.
        idleFor(100)
        val appList = latestDialog() as InstalledAppListDialog
        // row() returns the label's TextView; its parent is the row view that takes the click.
        appList.findViewById<RecyclerView>(Resources.Id.basicFragmentRecyclerView).row(NAVI_NAME).let {
            (it.parent as android.view.View).performClick()
        }
        idle()
        assertFalse(appList.isShowing)
        // The choice is persisted in the database, not only shown.
        assertEquals(NAVI_PKG, db.getSelectedPkg())
        assertEquals(NAVI_NAME, db.getSelectedAppName())
        assertTrue(db.getSelectedAppImg() is Bitmap)
        // row() throws AssertionError when no text starts with the prefix, so this bare call is
        // itself the assertion.
        home.row("현재 설정된 자동실행/종료 할\n앱은 $NAVI_NAME 입니다")

        // A long press asks whether to clear the choice; the positive button confirms it.
        home.holderAt(0).findViewById<ImageView>(R.id.headerImg).performLongClick()
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        // Cleared values read back as the string "null", not as a Kotlin null.
        assertEquals("null", db.getSelectedPkg())
        assertEquals("null", db.getSelectedAppName())
        // With nothing selected, the header row shows the prompt again.
        home.row("위 이미지를 눌러 자동으로")
    }

    @Test
    fun anAppWithoutAnIconLeavesTheOtherRowsTheirOwn() {
        // A launcher entry that sorts first and whose package gives no icon
        shadowOf(app.packageManager).addResolveInfoForIntent(launcherIntent, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.gone"; name = "Main"; nonLocalizedLabel = "가" }
        })
        launchMain().get().tab(0).holderAt(0).findViewById<ImageView>(R.id.headerImg).performClick()
        idleFor(100)
        val list = latestDialog().findViewById<RecyclerView>(Resources.Id.basicFragmentRecyclerView)
        // Three rows means the icon-less entry is listed, not dropped.
        assertEquals(3, list.adapter!!.itemCount)
        val icon = (list.row(NAVI_NAME).parent as android.view.View).findViewById<ImageView>(Resources.Id.installedAppImg)
        // Icons may arrive off the main thread. The loop polls up to 100 times, 20 ms apart,
        // idling the looper on each pass, for roughly two seconds at most. It stops sleeping as
        // soon as a drawable is set.
        repeat(100) { if (icon.drawable == null) { Thread.sleep(20); idle() } }
        assertNotNull(icon.drawable)
    }

    @Test
    fun theHomeListIsBuiltOnceEachTimeItsViewIs() {
        val activity = launchMain().get()
        // The row count from the first build of the view.
        val count = activity.tab(0).adapter!!.itemCount
        val home = activity.supportFragmentManager.fragments.single { it is AppInfoFragment }
        // commitNow runs the detach and then the attach synchronously, so the fragment's view is
        // destroyed and recreated before the comparison. A list that kept its old rows and added
        // new ones would show a larger count.
        activity.supportFragmentManager.beginTransaction().detach(home).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(home).commitNow()
        // The list is looked up again, because the RecyclerView from before the detach is no
        // longer on screen.
        assertEquals(count, activity.findViewById<RecyclerView>(Resources.Id.basicFragmentRecyclerView).adapter!!.itemCount)
    }

    @Test
    fun infoRowsOpenTheirLinks() {
        val home = launchMain().get().tab(0)
        // Drains the intents queued at launch, such as the service request sent on resume, so
        // nextActivity returns only what the clicks start.
        clearStarted()
        // The version row first asks for confirmation; the positive button opens the store page
        // for this package.
        home.row("앱 버전 : 1.0").performClick()
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("market://details?id=com.peldador.automation", nextActivity()!!.dataString)

        // This row starts its view intent at once, with no dialog.
        home.row("작동영상").performClick()
        nextActivity()!!.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertTrue(it.dataString!!.startsWith("https://youtu.be/"))
        }

        home.row("개발자").performClick()
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(nextActivity()!!.dataString!!.startsWith("https://play.google.com/store/apps/dev"))

        // This row only shows a message dialog and starts no intent.
        home.row("Thanks to").performClick()
        assertTrue(latestDialog().message().startsWith("Icons made by Freepik"))
    }
}
