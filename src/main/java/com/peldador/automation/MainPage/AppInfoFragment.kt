/*
 * Builds the app-information screen each time the fragment's view is created. The first row is a
 * header that either asks the user to pick a navigation app or shows the chosen app's icon and
 * name read from App.database. The header is followed by rows for name, version, description, demo
 * video, developer, credits and two blank spacers. All rows collect in the items field and go to a
 * SettingsAdapter on the shared fragment_basic RecyclerView.
 */
package com.peldador.automation.MainPage

import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.peldador.automation.App
import com.peldador.automation.R
import com.peldador.automation.dialog2.SettingsAdapter
import com.peldador.automation.settings2.BasicItem
import com.peldador.automation.settings2.ImageItem
import com.peldador.automation.settings2.TextItem
import kotlinx.android.synthetic.main.fragment_basic.view.*

class AppInfoFragment : Fragment() {
    // A field that onCreateView empties and fills again each time the view is created.
    private val items: ArrayList<Any> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_basic, container, false)
        // Without clearing, every recreation of the view, such as a return from the back stack,
        // would append a second copy of every row.
        items.clear()

        // Compares the stored package with the text "null", not with a Kotlin null.
        if (App.database.getSelectedPkg() == "null") {
            items.add(ImageItem(R.drawable.selection_512px_freepik, "위 이미지를 눌러 자동으로\n실행/종료 할 네비앱을 설정해주세요", getString(R.string.set_start_app), false))
        } else {

            val icon = App.database.getSelectedAppImg()
            val iconDes = "현재 설정된 자동실행/종료 할\n앱은 " + App.database.getSelectedAppName() + " 입니다"
            val iconClickedDes = getString(R.string.set_start_app)

            items.add(ImageItem(icon, iconDes, iconClickedDes, false))
        }

        val appName = "앱 이름 : "+getString(R.string.app_name)
        items.add(BasicItem(appName,"null",false))

        // Looks up the version for the package named in the app_pkg resource, and shows the text
        // "null" if that package is not found.
        val appVer = "앱 버전 : "+getAppVersion(getString(R.string.app_pkg))
        items.add(BasicItem(appVer,getString(R.string.app_version),false))

        val des = "앱 설명 : 이 앱은 사용자가 설정한 네비앱을 사용자가 설정한 설정값에 따라 자동으로 실행/종료 합니다."
        items.add(BasicItem(des,"null",false))

        val workingVideo = "작동영상 : 바로가기"
        items.add(BasicItem(workingVideo,getString(R.string.get_working_video),false))

        val dev = "개발자 : Sam Carter"
        items.add(BasicItem(dev, context!!.getString(R.string.get_developer_page), false))

        val thanks = "Thanks to : FreePik, Smashicons, Roundicons"
        items.add(BasicItem(thanks, context!!.getString(R.string.get_thanks_to_list), false))

        items.add(TextItem("", "null", false))
        items.add(TextItem("", "null", false))

        // activity!! and context!! throw when the fragment is detached. onCreateView only runs
        // while the fragment is attached.
        view.basicFragmentRecyclerView.adapter = SettingsAdapter(this.activity!!, items)
        view.basicFragmentRecyclerView.layoutManager = LinearLayoutManager(context)

        return view
    }

    fun getAppVersion(pkg: String): String {

        try {

            // Flags value 0 asks for the basic PackageInfo only, which is enough to read
            // versionName.
            return context!!.packageManager.getPackageInfo(pkg, 0).versionName

        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            return "null"
        }
    }

    // Both overrides only call the superclass.
    override fun onDetach() {
        super.onDetach()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
