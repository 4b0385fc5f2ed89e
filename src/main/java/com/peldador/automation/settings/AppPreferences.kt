/*
 * Stores the app's settings in one private SharedPreferences file and reads them back through
 * typed getter and setter pairs. Most boolean options use a key taken from a string resource
 * through the stored Context. Ticket flags, the selected app, network identifiers and the delay
 * value use fixed literal keys. Every setter writes through apply(), and the VIP and free ticket
 * setters call other setters, so one call can change several keys. It also turns an installed
 * app's icon into a Bitmap and converts bitmaps to and from Base64 PNG text, so the selected app
 * image fits in a string preference.
 */
package com.peldador.automation.settings

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.util.Base64
import android.util.Log

import com.peldador.automation.R

import java.io.ByteArrayOutputStream

class AppPreferences(context: Context) {

    /**
     * Every instance opens the same file name, so separate AppPreferences objects in the app read
     * and write one shared set of values.
     */
    private val prefsName = "MyDB"
    private val prefs: SharedPreferences // SharedPreferences 객체
    /**
     * Kept so the resource-based keys can be resolved with getString on each call. Changing the
     * text of one of those string resources changes the key and leaves the old stored value
     * unreachable.
     */
    private val context = context

    init {
        // Renaming the file name loses every stored value. apply() writes to disk asynchronously,
        // but later reads through this instance see the new value at once.
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    }

    // isVipTicket
    fun isVipTicket(): Boolean {
        // The second parameter is the default value.
        return prefs.getBoolean("isVipTicket", false)
    }

    /**
     * Also sets the verified-now flag to true whatever value is passed. Example:
     * setVipTicket(false) stores isVipTicket=false and isVerifiedVipTicketNow=true. It switches
     * off power-and-Bluetooth start, lock-device, both sign confirmations and the delay switch,
     * and stores actDelayTime=0, so later reads return false and 0 instead of the defaults true
     * and 7000.
     */
    fun setVipTicket(value: Boolean) {
        prefs.edit().putBoolean("isVipTicket", value).apply()

        setVerifiedVipTicketNow(true)

        // vip 구독이 되면 무료권 지워줌.
        if(value)
            // Clearing the free ticket goes through setFreeTicket, which in turn writes
            // isVerifiedFreeTicketNow=true.
            setFreeTicket(false)
        else if(!value) {
            // The reset runs on every call with false, even if VIP was already off, and each reset
            // is a separate apply() edit.
            setStartWhenPowerAndBtConn(false)
            setOffLockDeviceOn(false)
            setConfirmUserStartSign(false)
            setConfirmUserEndSign(false)
            setSetActDelayTime(false)
            setActDelayTime(0L)
        }

    }

    /**
     * Reads false until some setter has stored a value. setVipTicket always writes true here, so
     * within this class only setVerifiedVipTicketNow itself can store false.
     */
    fun isVerifiedVipTicketNow(): Boolean {
        return prefs.getBoolean("isVerifiedVipTicketNow", false)
    }

    fun setVerifiedVipTicketNow(value : Boolean) {
        prefs.edit().putBoolean("isVerifiedVipTicketNow", value).apply()
    }

    // isFreeTicket
    fun isFreeTicket(): Boolean {
        return prefs.getBoolean("isFreeTicket", false)
    }
    /**
     * Same pattern as the VIP setter: the verified-now flag becomes true for both true and false,
     * but no other option is reset.
     */
    fun setFreeTicket(value: Boolean) {
        prefs.edit().putBoolean("isFreeTicket", value).apply()
        setVerifiedFreeTicketNow(true)
    }

    fun isVerifiedFreeTicketNow(): Boolean {
        return prefs.getBoolean("isVerifiedFreeTicketNow", false)
    }

    fun setVerifiedFreeTicketNow(value : Boolean) {
        prefs.edit().putBoolean("isVerifiedFreeTicketNow", value).apply()
    }

    // 선택된 pkg
    fun getSelectedPkg(): String {
        // A missing key yields the four-letter text "null", not a Kotlin null, so callers must
        // compare with that text to detect an unset value; the !! only asserts on the platform
        // type.
        return prefs.getString("selectedPkg", "null")!!
    }
    fun setSelectedPkg(value : String) {
        prefs.edit().putString("selectedPkg", value).apply()
    }

    fun getSelectedAppName(): String {
        return prefs.getString("selectedAppName", "null")!!
    }
    fun setSelectedAppName(value : String) {
        prefs.edit().putString("selectedAppName", value).apply()
    }

    /**
     * Returns either an Int drawable resource id or a Bitmap, so callers must check the type. The
     * stored text is decoded twice, once to test it and once to return it. With nothing stored, or
     * with text that fails Base64 or image decoding, the fallback resource id is returned.
     */
    fun getSelectedAppImg(): Any {
        if(decodeBitmap(prefs.getString("selectedAppImg", "null")!!) == null)
            return R.drawable.selection_512px_freepik
        return prefs.getString("selectedAppImg", "null")!!.let { decodeBitmap(it) }!!
    }
    /**
     * Any non-Bitmap argument fails the cast with ClassCastException before anything is written.
     * The image is stored as the Base64 PNG text produced by encodeBitmap.
     */
    fun setSelectedAppImg(value : Any) {
        prefs.edit().putString("selectedAppImg", encodeBitmap(value as Bitmap)).apply()
    }

    // 등록된 와이파이명
    fun getRegistedWifiName(): String {
        // Registered and latest Wi-Fi and Bluetooth values share the same "null" text default and
        // are stored under separate keys; nothing in this class compares them.
        return prefs.getString("registedWifiName", "null")!!
    }
    fun setRegistedWifiName(value : String) {
        prefs.edit().putString("registedWifiName", value).apply()
    }

    // 등록된 와이파이 mac주소
    fun getRegistedWifiMac(): String {
        return prefs.getString("registedWifiMac", "null")!!
    }
    fun setRegistedWifiMac(value : String) {
        prefs.edit().putString("registedWifiMac", value).apply()
    }

    // 현재 와이파이 mac주소
    fun getLatestWifiMac(): String {
        return prefs.getString("latestWifiMac", "null")!!
    }
    fun setLatestWifiMac(value : String) {
        prefs.edit().putString("latestWifiMac", value).apply()
    }

    // 등록된 블루투스명
    fun getRegistedBtName(): String {
        return prefs.getString("registedBtName", "null")!!
    }
    fun setRegistedBtName(value : String) {
        prefs.edit().putString("registedBtName", value).apply()
    }
    // 등록된 블루투스 mac주소
    fun getRegistedBtMac(): String {
        return prefs.getString("registedBtMac", "null")!!
    }
    fun setRegistedBtMac(value : String) {
        prefs.edit().putString("registedBtMac", value).apply()
    }

    // 현재 블루투스 mac주소
    fun getLatestBtMac(): String {
        return prefs.getString("latestBtMac", "null")!!
    }
    fun setLatestBtMac(value : String) {
        prefs.edit().putString("latestBtMac", value).apply()
    }

    // 전원 연결될 때 실행하기
    fun isStartWhenPowerConn(): Boolean {
        // Keys for this and the following resource-keyed options are resolved from the Context on
        // each call, so a getter and its setter must use the same resource id.
        return prefs.getBoolean(context.getString(R.string.start_when_power_conn), false)
    }
    fun setStartWhenPowerConn(value: Boolean) {
        prefs.edit().putBoolean(context.getString(R.string.start_when_power_conn), value).apply()
    }

    // 와이파이 연결될 때 실행하기
    fun isStartWhenWifiConn(): Boolean {
        return prefs.getBoolean(context.getString(R.string.start_when_wifi_conn), false)
    }
    fun setStartWhenWifiConn(value: Boolean) {
        prefs.edit().putBoolean(context.getString(R.string.start_when_wifi_conn), value).apply()
    }
    // 블루투스 연결될 때 실행하기
    fun isStartWhenBtConn(): Boolean {
        return prefs.getBoolean(context.getString(R.string.start_when_bt_conn), false)
    }
    fun setStartWhenBtConn(value: Boolean) {
        prefs.edit().putBoolean(context.getString(R.string.start_when_bt_conn), value).apply()
    }

    // 파워 + 블루투스 연결될 때 실행하기 VIP 전용
    fun isStartWhenPowerAndBtConn(): Boolean {
        return prefs.getBoolean(context.getString(R.string.start_when_power_and_bt_conn), false)
    }
    fun setStartWhenPowerAndBtConn(value: Boolean) {
        prefs.edit().putBoolean(context.getString(R.string.start_when_power_and_bt_conn), value).apply()
    }

    // 종료조건 3개
    // 전원 연결 끊길 때 종료하기
    fun isEndWhenPowerDisconn(): Boolean {
        return prefs.getBoolean(context.getString(R.string.end_when_power_disconn), false)
    }
    fun setEndWhenPowerDisconn(value: Boolean) {
        prefs.edit().putBoolean(context.getString(R.string.end_when_power_disconn), value).apply()
    }

    // 와이파이 연결 끊길 때 종료하기
    fun isEndWhenWifiDisconn(): Boolean {
        return prefs.getBoolean(context.getString(R.string.end_when_wifi_disconn), false)
    }
    fun setEndWhenWifiDisconn(value: Boolean) {
        prefs.edit().putBoolean(context.getString(R.string.end_when_wifi_disconn), value).apply()
    }

    // 블루투스 연결 끊길 때 종료하기
    fun isEndWhenBtDisconn(): Boolean {
        return prefs.getBoolean(context.getString(R.string.end_when_bt_disconn), false)
    }
    fun setEndWhenBtDisconn(value: Boolean) {
        prefs.edit().putBoolean(context.getString(R.string.end_when_bt_disconn), value).apply()
    }

    // 화면가로 될 때 켜기
    fun isOnScreenOrientationOn(): Boolean {
        return prefs.getBoolean(context.getString(R.string.on_screen_orientation_on), false)
    }
    fun setOnScreenOrientationOn(value: Boolean) {
        prefs.edit().putBoolean(context.getString(R.string.on_screen_orientation_on), value).apply()
    }

    // 와이파이 켜질 때 켜기
    fun isOnWifiOn(): Boolean {
        return prefs.getBoolean(context.getString(R.string.on_wifi_on), false)
    }
    fun setOnWifiOn(value: Boolean) {
        prefs.edit().putBoolean(context.getString(R.string.on_wifi_on), value).apply()
    }

    // 와이파이 꺼질 때 켜기
    fun isOnWifiOff(): Boolean {
        return prefs.getBoolean(context.getString(R.string.on_wifi_off), false)
    }
    fun setOnWifiOff(value: Boolean) {
        prefs.edit().putBoolean(context.getString(R.string.on_wifi_off), value).apply()
    }

    // 블루투스 켜질 때 켜기
    fun isOnBtOn(): Boolean {
        return prefs.getBoolean(context.getString(R.string.on_bt_on), false)
    }
    fun setOnBtOn(value: Boolean) {
        prefs.edit().putBoolean(context.getString(R.string.on_bt_on), value).apply()
    }

    // 비행기모드 꺼질 때 켜기
    fun isOnAirplaneOff(): Boolean {
        return prefs.getBoolean(context.getString(R.string.on_airplane_off), false)
    }
    fun setOnAirplaneOff(value: Boolean) {
        prefs.edit().putBoolean(context.getString(R.string.on_airplane_off), value).apply()
    }

    // GPS 켜질 때 켜기
    fun isOnGpsOn(): Boolean {
        return prefs.getBoolean(context.getString(R.string.on_gps_on), false)
    }
    fun setOnGpsOn(value: Boolean) {
        prefs.edit().putBoolean(context.getString(R.string.on_gps_on), value).apply()
    }

    // 모바일데이터 켜질 때 켜기
    fun isOnDataOn(): Boolean {
        return prefs.getBoolean(context.getString(R.string.on_data_on), false)
    }
    fun setOnDataOn(value: Boolean) {
        prefs.edit().putBoolean(context.getString(R.string.on_data_on), value).apply()
    }

    // 핫스팟 켜질 때 켜기
    fun isOnHotspotOn(): Boolean {
        return prefs.getBoolean(context.getString(R.string.on_hotspot_on), false)
    }
    fun setOnHotspotOn(value: Boolean) {
        prefs.edit().putBoolean(context.getString(R.string.on_hotspot_on), value).apply()
    }

    // 화면가로 안 될 때 끄기
    fun isOffScreenOrientationOff(): Boolean {
        return prefs.getBoolean(context.getString(R.string.off_screen_orientation_off), false)
    }
    fun setOffScreenOrientationOff(value: Boolean) {
        prefs.edit().putBoolean(context.getString(R.string.off_screen_orientation_off), value).apply()
    }

    fun isOffWifiOn(): Boolean {
        return prefs.getBoolean(context.getString(R.string.off_wifi_on), false)
    }
    fun setOffWifiOn(value: Boolean) {
        prefs.edit().putBoolean(context.getString(R.string.off_wifi_on), value).apply()
    }

    fun isOffWifiOff(): Boolean {
        return prefs.getBoolean(context.getString(R.string.off_wifi_off), false)
    }
    fun setOffWifiOff(value: Boolean) {
        prefs.edit().putBoolean(context.getString(R.string.off_wifi_off), value).apply()
    }

    // 블루투스 꺼질 때 끄기
    fun isOffBtOff(): Boolean {
        return prefs.getBoolean(context.getString(R.string.off_bt_off), false)
    }
    fun setOffBtOff(value: Boolean) {
        prefs.edit().putBoolean(context.getString(R.string.off_bt_off), value).apply()
    }

    // 비행기모드 켜질 때 끄기
    fun isOffAirplaneOn(): Boolean {
        return prefs.getBoolean(context.getString(R.string.off_airplane_on), false)
    }
    fun setOffAirplaneOn(value: Boolean) {
        prefs.edit().putBoolean(context.getString(R.string.off_airplane_on), value).apply()
    }

    // GPS 꺼질 때 끄기
    fun isOffGpsOff(): Boolean {
        return prefs.getBoolean(context.getString(R.string.off_gps_off), false)
    }
    fun setOffGpsOff(value: Boolean) {
        prefs.edit().putBoolean(context.getString(R.string.off_gps_off), value).apply()
    }

    // 모바일데이터 꺼질 때 끄기
    fun isOffDataOff(): Boolean {
        return prefs.getBoolean(context.getString(R.string.off_data_off), false)
    }
    fun setOffDataOff(value: Boolean) {
        prefs.edit().putBoolean(context.getString(R.string.off_data_off), value).apply()
    }

    // 핫스팟 꺼질 때 끄기
    fun isOffHotspotOff(): Boolean {
        return prefs.getBoolean(context.getString(R.string.off_hotspot_off), false)
    }
    fun setOffHotspotOff(value: Boolean) {
        prefs.edit().putBoolean(context.getString(R.string.off_hotspot_off), value).apply()
    }

    // 특수조건
    // 스마트폰 잠글 때 켜기
    fun isOffLockDeviceOn(): Boolean {
        return prefs.getBoolean(context.getString(R.string.off_lock_device_on), false)
    }
    fun setOffLockDeviceOn(value: Boolean) {
        prefs.edit().putBoolean(context.getString(R.string.off_lock_device_on), value).apply()
    }

    // 플로팅버튼 보이기
    fun isSetFloatingBtn(): Boolean {
        // Defaults to true, unlike most options here, so the button counts as shown until false is
        // stored.
        return prefs.getBoolean(context.getString(R.string.set_floating_btn), true)
    }
    fun setSetFloatingBtn(value: Boolean) {
        prefs.edit().putBoolean(context.getString(R.string.set_floating_btn), value).apply()
    }

    // 사인 확인 받고 시작하기
    fun isConfirmUserStartSign(): Boolean {
        return prefs.getBoolean(context.getString(R.string.confirm_user_start_sign), false)
    }
    fun setConfirmUserStartSign(value: Boolean) {
        prefs.edit().putBoolean(context.getString(R.string.confirm_user_start_sign), value).apply()
    }

    fun isConfirmUserEndSign(): Boolean {
        return prefs.getBoolean(context.getString(R.string.confirm_user_end_sign), false)
    }
    fun setConfirmUserEndSign(value: Boolean) {
        prefs.edit().putBoolean(context.getString(R.string.confirm_user_end_sign), value).apply()
    }

    // 작업 시작 전 n초 대기
    fun isSetActDelayTime(): Boolean {
        // Also defaults to true; setVipTicket(false) stores false here, after which the default no
        // longer applies.
        return prefs.getBoolean(context.getString(R.string.set_act_delay_time), true)
    }
    fun setSetActDelayTime(value: Boolean) {
        prefs.edit().putBoolean(context.getString(R.string.set_act_delay_time), value).apply()
    }

    /**
     * A stored 0 from setVipTicket(false) is returned as is; the default applies only when the key
     * has never been written.
     */
    fun getActDelayTime(): Long {
        // The second parameter is the default value.
        return prefs.getLong("actDelayTime", 7_000L)
    }

    fun setActDelayTime(value: Long) {
        prefs.edit().putLong("actDelayTime", value).apply()
    }

    /**
     * On API 26 and above, delegates to renderIconBitmap, which also handles adaptive icons. Below
     * that, the icon is cast to BitmapDrawable. A missing package or any other drawable type
     * throws, the exception is printed, and null is returned.
     */
    fun getAppIcon(mPackageManager: PackageManager, packageName: String): Bitmap? {
        var bitmap: Bitmap? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bitmap = renderIconBitmap(mPackageManager, packageName)
        } else {
            try {
                val drawable = mPackageManager.getApplicationIcon(packageName)
                bitmap = (drawable as BitmapDrawable).bitmap
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return bitmap
    }

    /**
     * Returns a BitmapDrawable's own bitmap directly. An AdaptiveIconDrawable is flattened by
     * stacking its background under its foreground in a LayerDrawable and drawing that onto a new
     * ARGB_8888 bitmap of the layer's intrinsic size. Any other drawable type yields null, as does
     * an unknown package. Only NameNotFoundException is caught, so other exceptions, such as
     * createBitmap rejecting a zero width or height, reach the caller.
     */
    private fun renderIconBitmap(mPackageManager: PackageManager, app: String): Bitmap? {
        val bitmap: Bitmap
        try {
            val drawable: Drawable? = mPackageManager.getApplicationIcon(app)
            if (drawable is BitmapDrawable) {
                return (drawable as BitmapDrawable?)!!.bitmap
            } else if (drawable is AdaptiveIconDrawable) {
                val background: Drawable = (drawable as AdaptiveIconDrawable).getBackground()
                val foreground: Drawable? = drawable.getForeground()
                // Array order sets draw order: index 0 is painted first, so the foreground lands
                // on top of the background.
                val drr = arrayOfNulls<Drawable>(2)
                drr[0] = background
                drr[1] = foreground
                val layerDrawable =
                    LayerDrawable(drr)
                val width = layerDrawable.intrinsicWidth
                val height = layerDrawable.intrinsicHeight
                bitmap =
                    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                // Bounds must be set before draw, because a drawable's default bounds are empty
                // and nothing would be painted.
                layerDrawable.setBounds(0, 0, canvas.width, canvas.height)
                layerDrawable.draw(canvas)
                return bitmap
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("DB클래스 안 : ", "getAppIconIfAboveO 에러 발생 ! ! !")
            return null
        }
        return null
    }

    /**
     * PNG is lossless, so the quality argument of 100 has no effect and transparency is kept.
     * Base64.DEFAULT breaks the output into lines, which decodeBitmap accepts because it uses the
     * same flag.
     */
    fun encodeBitmap(bitmap: Bitmap): String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream.toByteArray()
        return Base64.encodeToString(byteArray, Base64.DEFAULT)
    }
    /**
     * Returns null in two ways. Base64.decode throws IllegalArgumentException on malformed input,
     * which is caught here. BitmapFactory returns null when the bytes are not a supported image.
     * getSelectedAppImg relies on this null to choose its fallback.
     */
    fun decodeBitmap(encodedString : String) : Bitmap? {
        return try {
            val encodeByte =
                Base64.decode(encodedString, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.size)
        } catch (e: java.lang.Exception) {
            e.message
            Log.e("으악", "StringToBitMap의 오류발생")
            null
        }
    }

}
