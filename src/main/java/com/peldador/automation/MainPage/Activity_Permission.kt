/*
 * Shows the app's permission status as a list: a header image, one row each for drawing over other
 * apps, changing system settings and this app's accessibility service, then a blank row and rows
 * for returning to the main screen and for inquiries. onCreate builds the list and inserts the
 * status rows at indexes 0 to 3. onResume overwrites those four indexes, so the rows show
 * permissions the user granted in system settings while away. Both methods get their state from
 * the three check methods at the bottom.
 */
package com.peldador.automation.MainPage

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import com.peldador.automation.R
import com.peldador.automation.Service.Service_AppListener
import com.peldador.automation.dialog2.SettingsAdapter
import com.peldador.automation.settings2.BasicItem
import com.peldador.automation.settings2.ImageItem
import com.peldador.automation.settings2.TextItem
import kotlinx.android.synthetic.main.activity__permission.*

class Activity_Permission : AppCompatActivity()
{
    private val items: ArrayList<Any> = ArrayList()
    // Created during construction over the still-empty items list and replaced in onCreate. Both
    // adapters wrap the same items object, so onResume's in-place writes reach whichever adapter
    // is attached.
    private var listAdapter = SettingsAdapter(this, items)
    @SuppressLint("ResourceAsColor")
    override fun onResume()
    {
        super.onResume()

        // onResume runs after onCreate, so items already holds at least four entries and these
        // assignments replace rows rather than insert them. Any exception, including an
        // out-of-range index, is swallowed and the previous rows stay on screen.
        try {

            // Kotlin's infix `and` on Boolean does not short-circuit, so all three checks run even
            // when the first one is false.
            if (isAccessibilityServiceEnabled(this) and this.hasOverlayPermission(this) and this.hasWriteSettingsPermission())
            {
                items[0] = ImageItem(R.drawable.cool_512px_freepik,
                        "모든 권한이\n정상적으로 허용됐습니다", "null", false)
            }
            else
            {
                items[0] = ImageItem(R.drawable.happy_512px_freepik,
                        "앗, 권한 허용이 필요합니다\n아래의 권한들을 허용해주세요", "null", false)

            }
            if (!this.hasOverlayPermission(this))
            {
                items[1] = BasicItem("권한 필요 (다른 앱 위에 그리기)", getString(R.string.draw_overlay_permission), false)
            }
            else
            {
                // A granted row here keeps the permission string as its second value, whereas the
                // granted row built in onCreate stores the text "null".
                items[1] = BasicItem("완료 (다른 앱 위에 그리기)", getString(R.string.draw_overlay_permission), false)
            }
            if (!this.hasWriteSettingsPermission())
            {
                items[2] = BasicItem("권한 필요 (시스템 변경할 수 있는 앱)", getString(R.string.write_setting_permission), false)
            }
            else
            {
                items[2] = BasicItem("완료 (시스템 변경할 수 있는 앱)", getString(R.string.write_setting_permission), false)
            }
            if (!this.isAccessibilityServiceEnabled(this))
            {

                // The accessibility row adds a second line of text that tells the user to find
                // this app by its app_name and enable it.
                items[3] = BasicItem("권한 필요 (접근성)\n"+getString(R.string.app_name)
                        +"을 찾아 클릭 후 허용해주세요", getString(R.string.accessibility_permission), false)
            }
            else
            {
                items[3] = BasicItem("완료 (접근성)", getString(R.string.accessibility_permission), false)
            }

            // Assigning the adapter again makes the RecyclerView rebind every row, so the replaced
            // items appear without a change notification.
            permissionRecyclerView.adapter=listAdapter
            permissionRecyclerView.layoutManager= LinearLayoutManager(this)
        }

        catch(e :Exception){}

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity__permission)
        if (isAccessibilityServiceEnabled(this) and this.hasOverlayPermission(this) and this.hasWriteSettingsPermission())
        {
            // On an empty list, inserting at 0, 1, 2 and 3 in turn is the same as appending. These
            // fixed positions are what onResume's index writes depend on.
            items.add(0, ImageItem(R.drawable.cool_512px_freepik,
                    "모든 권한이\n정상적으로 허용됐습니다", "null", false))
        }
        else
        {
            items.add(0, ImageItem(R.drawable.happy_512px_freepik,
                    "앗, 권한 허용이 필요합니다\n아래의 권한들을 허용해주세요", "null", false))

        }
        if (!this.hasOverlayPermission(this))
        {
            items.add(1, BasicItem("[다른 앱 위에 그리기] 권한 설정", getString(R.string.draw_overlay_permission), false))
        }
        else
        {
            items.add(1, BasicItem("완료 (다른 앱 위에 그리기)", "null", false))
        }
        if (!this.hasWriteSettingsPermission())
        {
            items.add(2, BasicItem("[시스템 변경할 수 있는 앱] 권한 설정", getString(R.string.write_setting_permission), false))
        }
        else
        {
            items.add(2, BasicItem("완료 (시스템 변경할 수 있는 앱)", "null", false))
        }
        if (!this.isAccessibilityServiceEnabled(this))
        {

            items.add(3, BasicItem("[접근성] 권한 설정\n"+getString(R.string.app_name)
                    +"을 찾아 클릭 후 허용해주세요", getString(R.string.accessibility_permission), false))
        }
        else
        {
            items.add(3, BasicItem("완료 (접근성)", "null", false))
        }
        // The three trailing rows sit at indexes 4 to 6, and onResume never rewrites them.
        items.add(TextItem("","null",false))
        items.add(BasicItem("메인화면으로 돌아가기", getString(R.string.start_main_page), false))
        items.add(BasicItem("문의하기", getString(R.string.inquire), false))

        // Replaces the adapter made during construction, and wraps the same filled items list.
        listAdapter = SettingsAdapter(this, items)

        permissionRecyclerView.adapter=listAdapter
        permissionRecyclerView.layoutManager= LinearLayoutManager(this)


    }

    // Before API 23 (M), overlay permission is granted at install time, so the method reports
    // true. From M onward it asks Settings.canDrawOverlays.
    fun hasOverlayPermission(context: Context):Boolean
    {
        var result = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.canDrawOverlays(context)
        }
        return result
    }

    // Uses the same API 23 cut-off as the overlay check, but reads applicationContext instead of
    // taking a context argument.
    fun hasWriteSettingsPermission():Boolean
    {
        var result = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(applicationContext)
        }
        return result
    }

    // Looks for this app's accessibility service in the colon-separated list of enabled services
    fun isAccessibilityServiceEnabled(mContext: Context):Boolean
    {
        // Entries in the enabled list look like "package/fully.qualified.Class", e.g.
        // "<packageName>/com.peldador.automation.Service.Service_AppListener".
        val CheckService: String = "$packageName/${Service_AppListener::class.java.canonicalName}"
        // Stays 0 if the setting is missing, and then the method falls through to false.
        var accessibilityEnabled = 0
        try {
            accessibilityEnabled = Settings.Secure.getInt(mContext.applicationContext.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED)
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
        }

        val mStringColonSplitter = TextUtils.SimpleStringSplitter(':')

        if (accessibilityEnabled == 1) {
            val settingValue = Settings.Secure.getString(
                    mContext.applicationContext.contentResolver,
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            if (settingValue != null)
            {
                mStringColonSplitter.setString(settingValue)
                while (mStringColonSplitter.hasNext())
                {
                    val accessibilityService = mStringColonSplitter.next()

                    // The comparison ignores case, so an entry whose letter case differs from the
                    // built name still counts as enabled.
                    if (accessibilityService.equals(CheckService, ignoreCase = true))
                    {
                        return true
                    }
                }
            }
        }

        // Reached when accessibility is off, when the service list is null, or when no entry
        // matches.
        return false
    }
}
