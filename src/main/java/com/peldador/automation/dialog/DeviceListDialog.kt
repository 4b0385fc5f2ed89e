/*
 * Builds a read-only list of nearby network devices: the connected Wi-Fi network, the paired
 * Bluetooth devices, and the Wi-Fi and Bluetooth names registered in App.database. onCreate adds a
 * header row before each group and passes the mixed list to a SettingsAdapter in a RecyclerView.
 * getWifiInfoItem and getBondedDeviceItems return a placeholder DeviceItem whose fields are the
 * string "null" when the radio is missing or off or has nothing to show. Because of this, both
 * live sections always have at least one row.
 */
package com.peldador.automation.dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Window
import com.peldador.automation.App
import com.peldador.automation.R
import com.peldador.automation.Resources
import com.peldador.automation.dialog2.SettingsAdapter
import com.peldador.automation.settings2.BasicItem
import com.peldador.automation.settings2.DeviceItem
import com.peldador.automation.settings2.NumberItem

class DeviceListDialog(private val context: Activity): Dialog(context) {
    private var savedDeviceName: String = ""
    private var savedDeviceAddr: String = ""
    /**
     * Holds header and data rows of different types, so the element type is Any. It is first set
     * in onCreate, and reading it earlier throws because it is lateinit.
     */
    lateinit var itemList: ArrayList<Any>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_basic_custom)

        itemList = ArrayList()
        // The order of these adds is the order of rows on screen. Each section starts with a
        // NumberItem drawn in parentStartColor.
        itemList.add(NumberItem("현재 연결된 WIFI 장치","null", ContextCompat.getColor(context, R.color.parentStartColor),false))
        itemList.add(getWifiInfoItem())
        itemList.add(NumberItem("페어링 된 블루투스 장치","null", ContextCompat.getColor(context, R.color.parentStartColor),false))
        // Adds one placeholder row, or one row for each bonded device.
        for(item in getBondedDeviceItems()) itemList.add(item)
        itemList.add(NumberItem("등록된 WIFI 장치","null", ContextCompat.getColor(context, R.color.parentStartColor),false))
        // The registered names come from App.database, not from the radios, so they show even when
        // Wi-Fi or Bluetooth is off.
        itemList.add(BasicItem(App.database.getRegistedWifiName(),context.getString(R.string.registed_wifi_name),false))
        itemList.add(NumberItem("등록된 블루투스 장치","null", ContextCompat.getColor(context, R.color.parentStartColor),false))
        itemList.add(BasicItem(App.database.getRegistedBtName(),context.getString(R.string.registed_bt_name),false))

        findViewById<RecyclerView>(Resources.Id.dialogRecyclerView).adapter = SettingsAdapter(context,itemList)
        findViewById<RecyclerView>(Resources.Id.dialogRecyclerView).layoutManager = LinearLayoutManager(context)
    }

    @SuppressLint("HardwareIds")
    fun getWifiInfoItem(): DeviceItem{
        // The cast is to a nullable type, so a device with no Wi-Fi service gives null here and
        // reaches the first placeholder instead of failing.
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        if(wifiManager == null)
            return DeviceItem("(WIFI를 지원하지 않는 기기)","null", "null", "null",false)
        else{
            if(!wifiManager.isWifiEnabled)
                return DeviceItem("(WIFI를 켜고 재검색)","null", "null", "null",false)
            else{
                val wifiInfo = wifiManager.connectionInfo
                // A missing BSSID or a missing SSID gives the not-connected placeholder. Note that
                // `or` evaluates both sides.
                if((wifiInfo.bssid == null) or (wifiInfo.ssid == null))
                    return DeviceItem("(WIFI 장치와 연결 후 재검색)","null", "null", "null",false)
                else{
                    // The SSID fills both the title and the name field. Android wraps UTF-8 SSIDs
                    // in double quotes in the value it reports.
                    return DeviceItem(wifiInfo.ssid, context.getString(R.string.connected_wifi_name), wifiInfo.ssid, wifiInfo.bssid,false)
                }
            }
        }
    }

    @SuppressLint("HardwareIds")
    fun getBondedDeviceItems(): ArrayList<Any>{
        val result = ArrayList<Any>()

        // getDefaultAdapter returns null on hardware without Bluetooth, which selects the
        // unsupported placeholder.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if(bluetoothAdapter == null)
            result.add(DeviceItem("(블루투스를 지원하지 않는 기기)","null","null","null",false))
        else{
            if(!bluetoothAdapter.isEnabled)
                result.add(DeviceItem("(블루투스를 켜고 재검색)","null","null","null",false))
            else{
                val pairedDevices = bluetoothAdapter.bondedDevices
                // An empty bonded set still yields one row, so the Bluetooth section is never
                // blank.
                if(pairedDevices.size <= 0)
                    result.add(DeviceItem("(페어링된 블루투스 장치 없음)","null", "null","null",false))
                else{
                    for(device in pairedDevices){
                        // Each paired device gives a row with its name and hardware address. The
                        // rows follow the bonded set's iteration order.
                        result.add(DeviceItem(device.name,context.getString(R.string.paired_bt_name),device.name,device.address,false))
                    }
                }
            }
        }
        return result
    }

}
