/*
 * Shows the general settings as a scrolling list built the same way as the basic options screen:
 * the same fragment_basic layout and RecyclerView id, a list of header, toggle and action items
 * passed to SettingsAdapter, and a vertical LinearLayoutManager. The four toggles read their
 * current values from App.database each time the view is created.
 */
package com.peldador.automation.MainPage

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.peldador.automation.App
import com.peldador.automation.R
import com.peldador.automation.settings2.BasicItem
import com.peldador.automation.settings2.FlagItem
import com.peldador.automation.settings2.ImageItem
import com.peldador.automation.settings2.TextItem
import com.peldador.automation.dialog2.SettingsAdapter

class SettingsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_basic, container, false)

        // The BasicItem rows are built without reading App.database, from only a title and a
        // string resource. The TextItem entries split them into groups, and the final two
        // TextItems close the list the same way as in the basic options list.
        val itemList = arrayListOf<Any>(
            ImageItem(R.drawable.setting_512px_freepik, "다양한 기능들을\n설정 할 수 있습니다", "null", false),
            FlagItem("네비 실행시 수동종료 버튼 띄우기",App.database.isSetFloatingBtn(), getString(R.string.set_floating_btn), false),
            FlagItem("자동실행 전 사용자의 동의를 받기",App.database.isConfirmUserStartSign(), getString(R.string.confirm_user_start_sign), false),
            FlagItem("자동종료 전 사용자의 동의를 받기",App.database.isConfirmUserEndSign(), getString(R.string.confirm_user_end_sign), false),
            FlagItem("동작 지연시간 설정",App.database.isSetActDelayTime(), getString(R.string.set_act_delay_time), false),
            BasicItem("WIFI / 블루투스 장치등록 및 해제", getString(R.string.set_mac_deivce), false),
            BasicItem("오작동 해결 시도", getString(R.string.try_repair), false),
            TextItem("","", false),
            BasicItem("현재버전의 업데이트 내용", getString(R.string.get_now_version_info), false),
            BasicItem("업데이트 확인 바로가기", getString(R.string.check_update), false),
            TextItem("","", false),
            BasicItem("허용된 권한 확인", getString(R.string.start_permission_page), false),
            TextItem("","null", false),
            TextItem("","null", false)
        )

        view.findViewById<RecyclerView>(R.id.basicFragmentRecyclerView).adapter = SettingsAdapter(activity!!,itemList)
        view.findViewById<RecyclerView>(R.id.basicFragmentRecyclerView).layoutManager = LinearLayoutManager(context)
        // Returned unattached because inflate was called with false; the fragment manager adds it
        // to container itself.
        return view
    }

}
