/*
 * Shows the navigation start and stop options as one scrolling list: onCreateView inflates the
 * shared fragment_basic layout, builds an ordered list of header, section and toggle items, and
 * hands it with the host activity to SettingsAdapter inside a vertical RecyclerView. Every
 * toggle's current value is read from App.database when the view is created, so the list reflects
 * stored state at that moment and is rebuilt each time the view is recreated.
 */
package com.peldador.automation.MainPage

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.peldador.automation.App
import com.peldador.automation.R
import com.peldador.automation.settings2.FlagItem
import com.peldador.automation.settings2.ImageItem
import com.peldador.automation.settings2.NumberItem
import com.peldador.automation.settings2.TextItem
import com.peldador.automation.dialog2.SettingsAdapter

class BasicOptionsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_basic, container, false)

        // Typed Any so one list can hold ImageItem, NumberItem, FlagItem and TextItem entries side
        // by side, in the order they are handed to the adapter. The first NumberItem heads the
        // toggles read from the isOn* getters, and the second NumberItem heads the toggles read
        // from the isOff* getters. Only the last FlagItem passes true as its final argument.
        // context!! throws if the fragment is not attached.
        val itemList = arrayListOf<Any>(
            ImageItem(R.drawable.adjust_512px_freepik, "네비 실행/종료 옵션을\n설정 할 수 있습니다", "null", false),
            NumberItem("네비 실행 할 때", getString(R.string.on_option), ContextCompat.getColor(context!!,R.color.parentStartColor), false),
            FlagItem("화면자동회전 켜기",App.database.isOnScreenOrientationOn(), getString(R.string.on_screen_orientation_on), false),
            FlagItem("WIFI 켜기",App.database.isOnWifiOn(), getString(R.string.on_wifi_on), false),
            FlagItem("WIFI 끄기",App.database.isOnWifiOff(), getString(R.string.on_wifi_off), false),
            FlagItem("블루투스 켜기",App.database.isOnBtOn(), getString(R.string.on_bt_on), false),
            FlagItem("비행기모드 끄기",App.database.isOnAirplaneOff(), getString(R.string.on_airplane_off), false),
            FlagItem("GPS 켜기",App.database.isOnGpsOn(), getString(R.string.on_gps_on), false),
            FlagItem("데이터 켜기",App.database.isOnDataOn(), getString(R.string.on_data_on), false),
            FlagItem("핫스팟 켜기",App.database.isOnHotspotOn(), getString(R.string.on_hotspot_on), false),
            NumberItem("네비 종료 할 때", getString(R.string.off_option), ContextCompat.getColor(context!!,R.color.parentStopColor), false),
            FlagItem("화면자동회전 끄기",App.database.isOffScreenOrientationOff(), getString(R.string.off_screen_orientation_off), false),
            FlagItem("WIFI 켜기",App.database.isOffWifiOn(), getString(R.string.off_wifi_on), false),
            FlagItem("WIFI 끄기",App.database.isOffWifiOff(), getString(R.string.off_wifi_off), false),
            FlagItem("블루투스 끄기",App.database.isOffBtOff(), getString(R.string.off_bt_off), false),
            FlagItem("비행기모드 켜기",App.database.isOffAirplaneOn(), getString(R.string.off_airplane_on), false),
            FlagItem("GPS 끄기",App.database.isOffGpsOff(), getString(R.string.off_gps_off), false),
            FlagItem("데이터 끄기",App.database.isOffDataOff(), getString(R.string.off_data_off), false),
            FlagItem("핫스팟 끄기",App.database.isOffHotspotOff(), getString(R.string.off_hotspot_off), false),
            FlagItem("기기 잠그기",App.database.isOffLockDeviceOn(), getString(R.string.off_lock_device_on),true),
            TextItem("","null", false),
            TextItem("","null", false)
        )

        // fragment_basic must contain a RecyclerView with this id. The adapter receives
        // activity!!, which throws if the fragment is detached.
        view.findViewById<RecyclerView>(R.id.basicFragmentRecyclerView).adapter = SettingsAdapter(activity!!,itemList)
        view.findViewById<RecyclerView>(R.id.basicFragmentRecyclerView).layoutManager = LinearLayoutManager(context)
        return view
    }




}
