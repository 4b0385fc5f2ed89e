/*
 * Holds the helpers every test here builds on. They cover the app and database accessors,
 * main-looper control, both permission states, launching main, and finders for tabs, rows,
 * holders, dialogs and started intents. Posted main-looper work runs only when a test idles the
 * looper, so helpers that cause UI work end with idle(). Started activities and services are read
 * from the application shadow's queues, and each read removes one. clearStarted empties both
 * queues, so later reads see only what a test's own actions start.
 */
package com.peldador.automation

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.peldador.automation.MainPage.Activity_Main
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

/** Helpers shared by the tests: the app's screens as a user drives them. */

val app: Application get() = RuntimeEnvironment.getApplication()
/**
 * Tests write their starting state here before launching main.
 */
val db get() = App.database

const val NAVI_PKG = "com.example.navi"
const val NAVI_NAME = "테스트 네비"

/**
 * Runs every task already due, without moving the clock.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Moves the clock forward by millis and runs the delayed tasks that fall due on the way.
 */
fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/**
 * Write-settings is an app op for this uid and package.
 */
private fun setWriteSettingsMode(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
    .setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.packageName, mode)

/** A new install: write-settings is not granted (the other two are off by default). */
fun newUser() {
    // Denies the permission and resets the op to default, so the write-settings check is not
    // granted.
    shadowOf(app).denyPermissions(Manifest.permission.WRITE_SETTINGS)
    setWriteSettingsMode(AppOpsManager.MODE_DEFAULT)
}

/** The three permissions, granted as the system settings grant them. */
fun grantPermissions() {
    // Makes the shadowed Settings.canDrawOverlays return true.
    ShadowSettings.setCanDrawOverlays(true)
    setWriteSettingsMode(AppOpsManager.MODE_ALLOWED)
    Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
    // Enabled services are listed as package/class; this entry names the app's accessibility
    // service.
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/com.peldador.automation.Service.Service_AppListener")
}

/**
 * The getter builds a new Intent on each access, so each caller gets its own instance.
 */
val launcherIntent: Intent get() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

fun launchMain(intent: Intent = launcherIntent): ActivityController<Activity_Main> {
    // setup() takes the activity through create, start, resume and visible; idle then runs the
    // work they posted.
    val controller = Robolectric.buildActivity(Activity_Main::class.java, intent).setup()
    idle()
    return controller
}

/** Taps a bottom-nav tab and returns its list. */
fun Activity_Main.tab(index: Int): RecyclerView {
    // Indexes 0 to 4 map to the five menu IDs; any other index throws
    // ArrayIndexOutOfBoundsException.
    findViewById<View>(intArrayOf(Resources.Id.botNavMenu0, Resources.Id.botNavMenu1, Resources.Id.botNavMenu2,
            Resources.Id.botNavMenu3, Resources.Id.botNavMenu4)[index]).performClick()
    idle()
    // Every tab's fragment uses this same RecyclerView id, so the view found is the one now shown.
    return findViewById(Resources.Id.basicFragmentRecyclerView)
}

/** The text view (or switch) of the row whose text starts with text. */
fun ViewGroup.row(text: String): TextView = findText(this, text) ?: throw AssertionError("no row $text")

/**
 * Depth-first and in child order, so the first prefix match wins; a short prefix can match an
 * earlier row than the one meant.
 */
private fun findText(view: View, text: String): TextView? {
    if (view is TextView && view.text.startsWith(text)) return view
    if (view is ViewGroup) for (i in 0 until view.childCount) findText(view.getChildAt(i), text)?.let { return it }
    return null
}

/**
 * Works only for positions laid out on screen; any other position gives null and the !! throws,
 * which is why the tests use tall screen qualifiers.
 */
fun RecyclerView.holderAt(position: Int): View = findViewHolderForAdapterPosition(position)!!.itemView

/**
 * The last dialog shown, even if it has since been dismissed.
 */
fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

fun Dialog.message(): String = findViewById<TextView>(android.R.id.message).text.toString()

fun Dialog.press(which: Int) {
    (this as AlertDialog).getButton(which).performClick()
    idle()
}

fun nextActivity(): Intent? = shadowOf(app).nextStartedActivity

fun nextService(): Intent? = shadowOf(app).nextStartedService

fun clearStarted() {
    // Each call removes one intent, so the loops run until both queues are empty.
    while (nextActivity() != null) {}
    while (nextService() != null) {}
}

/** A navigation app on the device, with a launcher activity and an icon. */
fun installNavi() {
    val component = ComponentName(NAVI_PKG, "$NAVI_PKG.Main")
    val packageManager = shadowOf(app.packageManager)
    // Registers the launcher activity and gives the package and its activities the NAVI_NAME
    // label.
    packageManager.addActivityIfNotPresent(component)
    packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    packageManager.getInternalMutablePackageInfo(NAVI_PKG).applicationInfo!!.nonLocalizedLabel = NAVI_NAME
    packageManager.getInternalMutablePackageInfo(NAVI_PKG).activities!!.forEach { it.nonLocalizedLabel = NAVI_NAME }
    // An 8 by 8 bitmap serves as the icon.
    packageManager.setApplicationIcon(NAVI_PKG, BitmapDrawable(app.resources, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
}
