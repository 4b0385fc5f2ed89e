/*
 * Shows the navigation app's start and stop conditions as a fixed list. The list holds a header
 * image, a start heading with four flag rows, a stop heading with three flag rows, and two blank
 * spacers. Each flag row takes its initial state from App.database when the view is created,
 * paired with a string resource, so the list reflects stored values only at inflation time.
 */
package com.peldador.automation.MainPage

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.peldador.automation.App
import com.peldador.automation.R
import com.peldador.automation.dialog2.SettingsAdapter
import com.peldador.automation.settings2.FlagItem
import com.peldador.automation.settings2.ImageItem
import com.peldador.automation.settings2.NumberItem
import com.peldador.automation.settings2.TextItem
import kotlinx.android.synthetic.main.fragment_basic.view.*

class ConditionFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_basic, container,false)
        // The list is local and rebuilt on every view creation, so unlike AppInfoFragment nothing
        // carries over between views. Among the flag rows, only the power-and-bluetooth row passes
        // true as its last argument.
        val items = arrayListOf<Any>(
                ImageItem(R.drawable.running_512px_freepik,
                        "네비 실행/종료 조건을\n설정 할 수 있습니다","null",false),
                NumberItem("네비 실행 조건", getString(R.string.start_condition), ContextCompat.getColor(context!!, R.color.parentStartColor),false),
                FlagItem("충전 시 네비 실행",App.database.isStartWhenPowerConn(),getString(R.string.start_when_power_conn),false),
                FlagItem("등록된 WIFI 연결 시 네비 실행",App.database.isStartWhenWifiConn(),getString(R.string.start_when_wifi_conn),false),
                FlagItem("등록된 블루투스 연결 시 네비 실행",App.database.isStartWhenBtConn(),getString(R.string.start_when_bt_conn),false),
                FlagItem("등록된 블루투스와 전원 모두 연결 시 네비 실행",App.database.isStartWhenPowerAndBtConn(),getString(R.string.start_when_power_and_bt_conn),true),
                NumberItem("네비 종료 조건", getString(R.string.end_condition), ContextCompat.getColor(context!!, R.color.parentStopColor),false),
                FlagItem("충전 해제 시 네비 종료",App.database.isEndWhenPowerDisconn(),getString(R.string.end_when_power_disconn),false),
                FlagItem("등록된 WIFI 해제 시 네비 종료",App.database.isEndWhenWifiDisconn(),getString(R.string.end_when_wifi_disconn),false),
                FlagItem("등록된 블루투스 해제 시 네비 종료",App.database.isEndWhenBtDisconn(),getString(R.string.end_when_bt_disconn),false),
                TextItem("","null",false),
                TextItem("","null",false)
        )

        // activity!! throws if the fragment has been detached before this line runs.
        view.basicFragmentRecyclerView.adapter = SettingsAdapter(this.activity!!, items)
        view.basicFragmentRecyclerView.layoutManager = LinearLayoutManager(context)

        return view
    }

    // Only calls the superclass; the adapter and list die with the view.
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
