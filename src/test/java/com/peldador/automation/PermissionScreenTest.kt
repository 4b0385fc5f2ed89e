/*
 * Starts as a new user without permissions and follows the main activity's redirect to
 * Activity_Permission, built from the intent main started. Tests check the screen's rows before
 * and after the permissions are granted, and the system settings intent each missing row starts.
 * They also check the inquiry and back-to-main rows. The last test checks that main sends the user
 * here again on resume once the accessibility service is no longer listed.
 */
package com.peldador.automation

import android.content.DialogInterface
import android.provider.Settings
import com.peldador.automation.MainPage.Activity_Main
import com.peldador.automation.MainPage.Activity_Permission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class PermissionScreenTest {

    @Before
    fun setUp() = newUser()

    /** A new user is sent from the main screen to the permission screen. */
    private fun openPermissionScreen() = launchMain().get().let {
        // Without permissions, main finishes itself during launch.
        assertTrue(it.isFinishing)
        // The started intent must target Activity_Permission, and it becomes the new activity's
        // intent.
        Robolectric.buildActivity(Activity_Permission::class.java, nextActivity()!!.also { intent ->
            assertEquals(Activity_Permission::class.java.name, intent.component!!.className)
        }).setup()
    }

    @Test
    fun rowsFollowTheGrantedPermissions() {
        val controller = openPermissionScreen()
        val list = controller.get().findViewById<android.view.ViewGroup>(Resources.Id.permissionRecyclerView)
        list.row("앗, 권한 허용이 필요합니다")
        list.row("권한 필요 (다른 앱 위에 그리기)")
        list.row("권한 필요 (시스템 변경할 수 있는 앱)")
        list.row("권한 필요 (접근성)")

        // Granting alone does not change the rows; the pause and resume make the screen check
        // again, and idle runs the updates that posts.
        grantPermissions()
        controller.pause().resume()
        idle()
        // The same list view now shows the granted rows, so its rows are updated in place.
        list.row("모든 권한이\n정상적으로 허용됐습니다")
        list.row("완료 (다른 앱 위에 그리기)")
        list.row("완료 (시스템 변경할 수 있는 앱)")
        list.row("완료 (접근성)")
    }

    @Test
    fun eachMissingPermissionRowOpensItsSystemScreen() {
        val list = openPermissionScreen().get().findViewById<android.view.ViewGroup>(Resources.Id.permissionRecyclerView)
        list.row("권한 필요 (다른 앱 위에 그리기)").performClick()
        nextActivity()!!.let {
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, it.action)
            // The overlay request names this app's package in a package: URI.
            assertEquals("package:com.peldador.automation", it.dataString)
        }
        list.row("권한 필요 (시스템 변경할 수 있는 앱)").performClick()
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, nextActivity()!!.action)
        list.row("권한 필요 (접근성)").performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextActivity()!!.action)
    }

    @Test
    fun backToMainAndInquire() {
        val controller = openPermissionScreen()
        val list = controller.get().findViewById<android.view.ViewGroup>(Resources.Id.permissionRecyclerView)
        list.row("문의하기").performClick()
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        // The inquiry target comes from the inquire_uri string resource, the same one the ticket
        // tab uses.
        assertEquals(app.getString(R.string.inquire_uri), nextActivity()!!.dataString)

        list.row("메인화면으로 돌아가기").performClick()
        assertEquals(Activity_Main::class.java.name, nextActivity()!!.component!!.className)
        // After starting main, the permission screen finishes itself.
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun losingAPermissionWhileMainIsPausedSendsBackHere() {
        grantPermissions()
        val controller = launchMain()
        // Drains the launch intents so the assertion below sees only what the resume starts.
        clearStarted()
        controller.pause()
        // An empty enabled-services string removes this app's service, one of the three grants
        // made by grantPermissions.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "")
        controller.resume()
        // The check runs again in onResume, which starts the permission screen and finishes main.
        assertEquals(Activity_Permission::class.java.name, nextActivity()!!.component!!.className)
        assertTrue(controller.get().isFinishing)
    }
}
