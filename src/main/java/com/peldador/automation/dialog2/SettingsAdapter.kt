/*
 * Builds the rows of a settings screen and turns taps on them into settings changes. Rows come
 * from one mixed list and are told apart by their class, which picks a view type, a layout and a
 * view holder. Each click handler reads its row again from the list and acts on the row's tag
 * string. Tags lead to persisted flags in App.database, to service intents for
 * Service_AppListener, to system settings screens, or to dialogs. Dialogs go through the dialog
 * slots on Activity_Main, and the rewarded-ad callbacks grant a free ticket. The string "null"
 * marks an unset package, device name, MAC or version.
 */
package com.peldador.automation.dialog2

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.peldador.billing.ui.dialog.SkuListDialog
import com.peldador.automation.BillingHelper
import com.peldador.automation.App
import com.peldador.automation.MainPage.Activity_Main
import com.peldador.automation.MainPage.Activity_Permission
import com.peldador.automation.R
import com.peldador.automation.Receiver.MyAdminReceiver
import com.peldador.automation.Service.Service_AppListener
import com.peldador.automation.dialog.DelayTimeDialog
import com.peldador.automation.dialog.DeviceListDialog
import com.peldador.automation.dialog.InstalledAppListDialog
import com.peldador.automation.settings2.ImageItem as HeaderRecyclerItem
import com.peldador.automation.settings2.DeviceItem as MacDeviceTextRecyclerItem
import com.peldador.automation.settings2.NumberItem as ParentTextRecyclerItem
import com.peldador.automation.settings2.FlagItem as SwitchRecyclerItem
import com.peldador.automation.settings2.TextItem
import com.peldador.automation.settings2.BasicItem as TextRecyclerItem

/**
 * Drives a RecyclerView from a list of mixed item objects and also acts as the rewarded-video
 * listener for the free-ticket row. The Activity is used to inflate layouts, resolve the string
 * resources that hold view-type numbers and tags, start activities and services, and build
 * dialogs. Several handlers reach the list by a fixed index, so the list's layout is part of the
 * contract with whoever builds it.
 */
class SettingsAdapter(context: Activity, itemList: ArrayList<Any>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), RewardedVideoAdListener {

    val context: Activity = context
    /**
     * This is the same list object the caller passed in, and handlers replace its entries in
     * place. Some code writes to fixed slots: onRewarded and the app-selection dismiss handler
     * write index 0, the WiFi registration writes size-3, and the Bluetooth registration writes
     * size-1. Each write is followed by notifyItemChanged, so the RecyclerView rebinds that row
     * from the new entry.
     */
    val itemList: ArrayList<Any> = itemList
    /**
     * Assigned in onCreateViewHolder. A row must be created before it can be clicked, so the
     * free-ticket handler always finds this field initialized.
     */
    lateinit var mRewardedVideoAd: RewardedVideoAd

    override fun onRewardedVideoAdOpened() {
        TODO("not implemented")
    }

    /**
     * Fires after loadAd from the free-ticket dialog. The ad is shown at once, and the "loading"
     * dialog opened before loadAd is closed here, as the failure callback also does.
     */
    override fun onRewardedVideoAdLoaded() {
        mRewardedVideoAd.show()
        Activity_Main.getLoadingDialog().dismiss()
    }

    override fun onRewardedVideoStarted() {
    }

    override fun onRewardedVideoAdClosed() {
        TODO("not implemented")
    }

    override fun onRewardedVideoAdLeftApplication() {
        TODO("not implemented")
    }

    override fun onRewardedVideoCompleted() {
        TODO("not implemented")
    }

    /**
     * Grants the free ticket only when the user holds neither ticket. In that case it sets the
     * free flag and swaps the row at index 0 for a gift header. The header's tag is the string
     * "null", so it matches no tag the header click handlers check. Tapping or long-pressing that
     * header therefore does nothing.
     */
    override fun onRewarded(rewardItem: RewardItem?) {
        if (!App.database.isVipTicket() and !App.database.isFreeTicket()) {
            Toast.makeText(context, "무료 이용권 지급 완료", Toast.LENGTH_SHORT).show()
            App.database.setFreeTicket(true)
            itemList[0] = HeaderRecyclerItem(
                R.drawable.gift_512px_freepik,
                "무료 이용권을 사용중입니다\n이용해주셔서 감사합니다 : )",
                "null",
                false
            )
            notifyItemChanged(0)
        } else if (App.database.isFreeTicket()) {
            Toast.makeText(context, "이미 무료 이용권을 사용중이시네요 : )", Toast.LENGTH_SHORT).show()
        } else if (App.database.isVipTicket()) {
            Toast.makeText(context, "이미 유료 이용권 사용자시네요 : )", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Codes 0, 1 and 3 share one message and code 2 has its own. Any other code falls to the
     * generic branch, which also shows the number. For example, code 2 produces a toast whose text
     * contains "(2)".
     */
    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
        when (errorCode) {
            0, 1, 3 -> Toast.makeText(
                context,
                "광고 로드 실패(" + errorCode + "). 개발자에게 문의 해주세요",
                Toast.LENGTH_LONG
            ).show()
            2 -> Toast.makeText(
                context,
                "광고 로드 실패(" + errorCode + "). 인터넷 연결 확인 및 광고 차단 앱을 중지해주세요",
                Toast.LENGTH_LONG
            ).show()
            else -> Toast.makeText(
                context,
                "알 수 없는 광고 오류(" + errorCode + "). 개발자에게 문의해주세요",
                Toast.LENGTH_LONG
            ).show()
        }
        // Runs after every branch, so the loading dialog opened before loadAd is closed whichever
        // error arrived.
        Activity_Main.getLoadingDialog().dismiss()
    }

    /**
     * Maps each item class to a view-type number stored as a string resource and parsed with
     * toInt. A resource that is not a plain integer would throw NumberFormatException here.
     * Classes are tested in a fixed order and the first match wins. An object of none of these
     * classes gets the base adapter's default type, 0.
     */
    override fun getItemViewType(position: Int): Int {
        if (itemList[position] is HeaderRecyclerItem) {
            return context.getString(R.string.HEADER_RECYCLER_ITEM_TYPE).toInt()
        } else if (itemList[position] is TextRecyclerItem) {
            return context.getString(R.string.TEXT_RECYCLER_ITEM_TYPE).toInt()
        } else if (itemList[position] is TextItem) {
            return context.getString(R.string.BLANK_TEXT_RECYCLER_ITEM_TYPE).toInt()
        } else if (itemList[position] is ParentTextRecyclerItem) {
            return context.getString(R.string.PARENT_TEXT_RECYCLER_ITEM_TYPE).toInt()
        } else if (itemList[position] is MacDeviceTextRecyclerItem) {
            return context.getString(R.string.MAC_DEVICE_TEXT_RECYCLER_ITEM_TYPE).toInt()
        } else if (itemList[position] is SwitchRecyclerItem) {
            return context.getString(R.string.SWITCH_RECYCLER_ITEM_TYPE).toInt()
        } else {
            return super.getItemViewType(position)
        }
    }

    /**
     * Builds a holder by comparing viewType against the same resource numbers as getItemViewType,
     * so the two methods must stay in step. If two resources held the same number, the earlier
     * branch here would always win.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Runs on every holder creation, which guarantees the ad field is set before any row
        // exists to be clicked.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context)
        lateinit var view: View

        if (viewType == context.getString(R.string.HEADER_RECYCLER_ITEM_TYPE).toInt()) {
            view = LayoutInflater.from(context)
                .inflate(R.layout.item_header_layout_recyclerview, parent, false)
            return HeaderViewHolder(view)
        } else if (viewType == context.getString(R.string.TEXT_RECYCLER_ITEM_TYPE).toInt()) {
            view = LayoutInflater.from(context)
                .inflate(R.layout.item_text_recyclerview, parent, false)
            return TextViewHolder(view)
        } else if (viewType == context.getString(R.string.BLANK_TEXT_RECYCLER_ITEM_TYPE).toInt()) {
            view = LayoutInflater.from(context)
                .inflate(R.layout.item_blank_text_recyclerview, parent, false)
            return BlankTextViewHolder(view)
        } else if (viewType == context.getString(R.string.PARENT_TEXT_RECYCLER_ITEM_TYPE).toInt()) {
            view = LayoutInflater.from(context)
                .inflate(R.layout.item_parent_text_recyclerview, parent, false)
            return ParentTextViewHolder(view)
        } else if (viewType == context.getString(R.string.MAC_DEVICE_TEXT_RECYCLER_ITEM_TYPE).toInt()) {
            // Device rows reuse the plain text layout. This is why MacDeviceTextViewHolder looks
            // up the same view ids as TextViewHolder.
            view = LayoutInflater.from(context)
                .inflate(R.layout.item_text_recyclerview, parent, false)
            return MacDeviceTextViewHolder(view)
        } else if (viewType == context.getString(R.string.SWITCH_RECYCLER_ITEM_TYPE).toInt()) {
            view = LayoutInflater.from(context)
                .inflate(R.layout.item_switch_recyclerview, parent, false)
            return SwitchViewHolder(view)
        }
        return HeaderViewHolder(view)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    /**
     * Fills a holder from the entry at position and installs click listeners. The listeners
     * capture position and cast itemList[position] again when clicked. A click therefore sees any
     * entry that was replaced in that slot after binding, but the captured index itself never
     * changes.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            // The header image field may hold a drawable resource id or a Bitmap, and Glide loads
            // whichever it finds. If the field is neither type, this bind does not touch the
            // ImageView.
            if ((itemList[position] as HeaderRecyclerItem).image is Int) { // 진짜 Int 타입으로 왔다면
                Glide.with(context).load((itemList[position] as HeaderRecyclerItem).image as Int).into(holder.headerImage)
            } else if ((itemList[position] as HeaderRecyclerItem).image is Bitmap) {  // 진짜 Bitmap 타입으로 왔다면
                Glide.with(context).load((itemList[position] as HeaderRecyclerItem).image as Bitmap).into(holder.headerImage)
            }
            holder.headerText.setText((itemList[position] as HeaderRecyclerItem).text)

            /** 앱 해제 */
            holder.headerImage.setOnLongClickListener({
                // Releasing the chosen app needs both conditions: the row is the app-selection
                // header, and a package is stored (not "null"). Returning true consumes the long
                // press. Returning false lets the event go on, so a plain click can still follow.
                if ((itemList[position] as HeaderRecyclerItem).tag == context.getString(R.string.set_start_app)
                    && App.database.getSelectedPkg() != "null"
                ) {
                    Activity_Main.setMyDialog(
                        AlertDialog.Builder(context).setMessage("설정한 앱을 해제하시겠습니까?")
                            .setPositiveButton("확인", object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface?, which: Int) {
                                    // Confirming puts the prompt header back in the same slot,
                                    // still tagged set_start_app so the row can be tapped to
                                    // choose again. It then resets the stored app name and package
                                    // to the "null" marker.
                                    itemList.set(
                                        position,
                                        HeaderRecyclerItem(
                                            R.drawable.selection_512px_freepik,
                                            "위 이미지를 눌러 자동으로\n실행/종료 할 네비앱을 설정해주세요",
                                            context.getString(R.string.set_start_app),
                                            false
                                        )
                                    )
                                    notifyItemChanged(position)
                                    App.database.setSelectedAppName("null")
                                    App.database.setSelectedPkg("null")
                                }
                            })
                            .setNegativeButton("취소", null)
                            .setCancelable(true)
                            .show())
                    true
                } else false
            })

            /** 앱 설정 */
            holder.headerImage.setOnClickListener({
                // Only the app-selection header reacts to taps. Headers with other tags, such as
                // the gift header written in onRewarded, ignore the tap.
                if ((itemList[position] as HeaderRecyclerItem).tag == context.getString(R.string.set_start_app)) {

                    // A non-cancelable "loading installed apps" dialog goes into the shared slot.
                    // The delayed task closes it later through getMyDialog.
                    Activity_Main.setMyDialog(
                        AlertDialog.Builder(context).setMessage("설치된 앱 목록을 불러오는 중").setCancelable(false).show())

                    // The list dialog is built in a task posted 100 ms later on the same thread.
                    // The click handler returns first, so the loading dialog can be drawn before
                    // the list dialog is built.
                    Handler().postDelayed({
                        val installedAppListDialog = InstalledAppListDialog(context)
                        installedAppListDialog.show()
                        val window = installedAppListDialog.window
                        // The app list dialog is stretched to fill the screen in both directions.
                        // Its window exists only after show(), which is why the resize comes
                        // second.
                        window?.setLayout(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )

                        // Closes whatever dialog sits in the shared slot at this moment. Normally
                        // that is the loading dialog opened 100 ms earlier.
                        Activity_Main.getMyDialog().dismiss()
                        // When the user leaves the list, the header is rebuilt only if a package
                        // was stored. It uses the stored app image and name and keeps the
                        // set_start_app tag, so the row can be tapped or long-pressed again.
                        // Closing without a choice leaves the row as it was.
                        installedAppListDialog.setOnDismissListener({
                            if (App.database.getSelectedPkg() != "null") {
                                itemList[0] = HeaderRecyclerItem(
                                    App.database.getSelectedAppImg(),
                                    "현재 설정된 자동실행/종료 할\n앱은 ${App.database.getSelectedAppName()} 입니다",
                                    context.getString(R.string.set_start_app),
                                    false
                                )
                                notifyItemChanged(position)
                            }
                        })
                    }, 100)
                }
            })
        } else if (holder is TextViewHolder) {
            // Plain text rows show their text. The flags on the item decide what a tap does.
            holder.descriptionText.setText((itemList[position] as TextRecyclerItem).text)
            // Paid rows are blocked for users without the VIP ticket, and only a toast appears.
            // Every other tap is routed by comparing the row's tag with string resources in a long
            // else-if chain. A tag that matches none of them makes the tap do nothing.
            holder.descriptionText.setOnClickListener({
                // 유료 이용권 전용 항목이고, vip 권한도 없다면
                if ((itemList[position] as TextRecyclerItem).isPaid && !App.database.isVipTicket()) {
                    Toast.makeText(context, "유료 이용권으로 이용가능합니다", Toast.LENGTH_SHORT).show()
                } else {
                    // The overlay-permission screen exists only from API 23. On older versions
                    // this branch does nothing. NEW_TASK and NO_HISTORY keep the settings screen
                    // off the back stack once the user leaves it.
                    if ((itemList[position] as TextRecyclerItem).tag == context.getString(R.string.draw_overlay_permission)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            context.startActivity(
                                Intent(
                                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + context.getPackageName())
                                )
                                .addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK
                                            or Intent.FLAG_ACTIVITY_NO_HISTORY
                                )
                            )
                        }
                    } else if ((itemList[position] as TextRecyclerItem).tag == context.getString(R.string.write_setting_permission)) {
                        // Opens the write-system-settings screen for this package, again only on
                        // API 23 and up. The package URI goes in through setData instead of the
                        // Intent constructor.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            context.startActivity(
                                Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS
                                ).setData(Uri.parse("package:" + context.getPackageName()))
                                .addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK
                                            or Intent.FLAG_ACTIVITY_NO_HISTORY
                                )
                            )
                        }
                    } else if ((itemList[position] as TextRecyclerItem).tag == context.getString(R.string.accessibility_permission)) {
                        // Accessibility settings are opened with no version check, unlike the two
                        // permission screens above.
                        context.startActivity(
                            Intent(
                                Settings.ACTION_ACCESSIBILITY_SETTINGS
                            ).addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                                        or Intent.FLAG_ACTIVITY_NO_HISTORY
                            )
                        )
                    } else if ((itemList[position] as TextRecyclerItem).tag == context.getString(R.string.start_main_page)) {
                        // The current activity is finished before the main page is started.
                        // SINGLE_TOP reuses an instance already on top, and NO_HISTORY drops the
                        // page from the stack once it is left.
                        context.finish()
                        context.startActivity(
                            Intent(
                                context,
                                Activity_Main::class.java
                            ).addFlags(
                                Intent.FLAG_ACTIVITY_NO_HISTORY
                                        or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            )
                        )
                    } else if ((itemList[position] as TextRecyclerItem).tag == context.getString(R.string.app_version)) {
                        // Asks before leaving the app. Confirming opens this app's store listing
                        // through a market URI built from the app_pkg resource. Any exception from
                        // startActivity, such as no app handling the URI, becomes a "store
                        // connection failed" toast.
                        Activity_Main.setMyDialog(
                            AlertDialog.Builder(context)
                                .setTitle("업데이트 확인 및 리뷰")
                                .setMessage("플레이 스토어로 이동하시겠습니까?")
                                .setPositiveButton("확인", object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface?, which: Int) {
                                        try {
                                            context.startActivity(
                                                Intent(Intent.ACTION_VIEW)
                                                    .setData(Uri.parse("market://details?id=" + context.getString(R.string.app_pkg)))
                                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                            )
                                        } catch (e: Exception) {
                                            Toast.makeText(
                                                context,
                                                "스토어 연결 실패",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    }
                                })
                                .setNegativeButton("취소", null)
                                .show())
                    } else if ((itemList[position] as TextRecyclerItem).tag == context.getString(R.string.get_developer_page)) {
                        // Opens the developer's store page with ContextCompat.startActivity and a
                        // null options bundle. A launch failure is caught and reported with the
                        // same toast as the store listing.
                        Activity_Main.setMyDialog(
                            AlertDialog.Builder(context)
                                .setMessage("개발자의 다른 앱들도 보시겠습니까?")
                                .setPositiveButton("확인", object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface?, which: Int) {
                                        try {
                                            ContextCompat.startActivity(
                                                context,
                                                Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")
                                                ),
                                                null
                                            )
                                        } catch (e: Exception) {
                                            Toast.makeText(
                                                context,
                                                "스토어 연결 실패",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    }
                                })
                                .setNegativeButton("취소", null)
                                .show())
                    } else if ((itemList[position] as TextRecyclerItem).tag == context.getString(R.string.get_thanks_to_list)) {
                        // An information-only dialog with no buttons. It is closed by back or by
                        // touching outside, because it stays cancelable by default.
                        Activity_Main.setMyDialog(
                            AlertDialog.Builder(context)
                                .setTitle("Thank You ♥")
                                .setMessage("Icons made by Freepik from www.flaticon.com is licensed by CC 3.0 BY. (www.freepik.com)\n\nIcons made by Smashicons from www.flaticon.com is licensed by CC 3.0 BY. (www.flaticon.com/authors/smashicons)\n\nIcons made by roundicons from www.flaticon.com is licensed by CC 3.0 BY. (www.flaticon.com/authors/roundicons)")
                                .show())
                    } else if ((itemList[position] as TextRecyclerItem).tag == context.getString(R.string.get_working_video)) {
                        // Launches the demo video with the Activity overload of startActivity and
                        // no options bundle.
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://youtu.be/WORKING_VIDEO_ID")
                            ).addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                                        or Intent.FLAG_ACTIVITY_NO_HISTORY
                            ), null
                        )
                    } else if ((itemList[position] as TextRecyclerItem).tag == context.getString(R.string.get_free_ticket)) {
                        // The free ticket flow runs in this order: confirmation dialog, then the
                        // loading dialog, then loadAd. After that, onRewardedVideoAdLoaded shows
                        // the ad and onRewarded grants the ticket, or
                        // onRewardedVideoAdFailedToLoad shows an error toast.
                        Activity_Main.setMyDialog(
                            AlertDialog.Builder(context)
                                .setTitle("무료 이용권 받기")
                                .setMessage("광고가 끝난 후 무료 이용권이 지급됩니다")
                                .setPositiveButton("확인", object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface?, which: Int) {
                                        // Closes the confirmation dialog from the shared slot. The
                                        // loading dialog goes into Activity_Main's separate
                                        // loading slot, which is the one the ad callbacks dismiss.
                                        Activity_Main.getMyDialog().dismiss()

                                        // This dialog is closed again in onRewardedVideoAdLoaded or in
                                        // onRewardedVideoAdFailedToLoad.
                                        Activity_Main.setLoadingDialog(
                                            AlertDialog.Builder(context).setMessage("로딩중").setCancelable(false).show())

                                        // The listener has to be set before loadAd, or the load
                                        // and reward callbacks would not reach this adapter.
                                        mRewardedVideoAd.rewardedVideoAdListener =
                                            this@SettingsAdapter
                                        // The ad unit id comes from a string resource, and the
                                        // request carries no targeting options.
                                        mRewardedVideoAd.loadAd(
                                            context.resources.getString(R.string.ADMOB_REWARD_AD_ID),
                                            AdRequest.Builder().build()
                                        )
                                    }
                                })
                                .setNegativeButton("취소", null)
                                .show())
                    } else if ((itemList[position] as TextRecyclerItem).tag == context.getString(R.string.get_vip_ticket)) {
                        // Opens the purchase list dialog at full screen. The window is resized
                        // after show(), as with the other large dialogs.
                        val skuListDialog = SkuListDialog(context)
                        skuListDialog.show()
                        val window = skuListDialog.window
                        window?.setLayout(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )

                    } else if ((itemList[position] as TextRecyclerItem).tag == context.getString(R.string.verify_ticket)) {
                        // Delegates to showReauthDialog, which starts a billing connection after
                        // the user confirms.
                        showReauthDialog()
                    } else if ((itemList[position] as TextRecyclerItem).tag == context.getString(R.string.my_ticket_info)) {
                        // Sends the user to the store's subscription management page after
                        // confirmation. This launch is not wrapped in a try block.
                        Activity_Main.setMyDialog(
                            AlertDialog.Builder(context)
                                .setTitle("내 이용권 관리")
                                .setMessage("플레이 스토어에서 이용권 관리가 가능합니다. 이동하시겠습니까?")
                                .setPositiveButton("확인", object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface?, which: Int) {
                                        ContextCompat.startActivity(
                                            context,
                                            Intent(
                                                Intent.ACTION_VIEW, Uri.parse(
                                                    "https://play.google.com/store/account/subscriptions"
                                                )
                                            ).addFlags(
                                                Intent.FLAG_ACTIVITY_NEW_TASK
                                                        or Intent.FLAG_ACTIVITY_NO_HISTORY
                                            ), null
                                        )
                                    }
                                })
                                .setNegativeButton("취소", null)
                                .show())

                    } else if ((itemList[position] as TextRecyclerItem).tag == context.getString(R.string.inquire)) {
                        // The inquiry target is a URI held in a string resource. If nothing can
                        // open it, the exception is caught and a toast asks the user to install
                        // the messaging app.
                        Activity_Main.setMyDialog(
                            AlertDialog.Builder(context)
                                .setTitle("문의하기")
                                .setMessage("오픈 카카오톡으로 문의하시겠습니까?")
                                .setPositiveButton("확인",
                                    object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface?, which: Int) {
                                            val intent = Intent(
                                                Intent.ACTION_VIEW
                                            ).setData(Uri.parse(context.getString(R.string.inquire_uri)))
                                                .addFlags(
                                                    Intent.FLAG_ACTIVITY_NEW_TASK
                                                            or Intent.FLAG_ACTIVITY_NO_HISTORY
                                                )
                                            try {
                                                context.startActivity(intent)
                                            } catch (e: Exception) {
                                                Toast.makeText(
                                                    context,
                                                    "카카오톡을 설치해주세요",
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                            }
                                        }
                                    })
                                .setNegativeButton("취소", null)
                                .show())
                    } else if ((itemList[position] as TextRecyclerItem).tag == context.getString(R.string.set_act_term_delay_time)) {
                        // The dialog describes a delay between auto-start and auto-stop.
                        // Confirming only shows the paid-ticket toast, and no setting is stored in
                        // this branch.
                        Activity_Main.setMyDialog(
                            AlertDialog.Builder(context)
                                .setTitle("동작간 지연시간을 설정할까요? (개발중)")
                                .setMessage("자동실행과 자동종료 사이의 간격 지연시간을 설정할 수 있습니다. 예를들어 5초로 설정했다면, 자동실행이 완료된 후 5초 내에는 자동종료가 동작하지 않습니다. 반대의 상황도 마찬가지 입니다. 현재 동작간 지연시간은 3.5초 입니다\n\n(이 기능을 이용하면 짧은시간내에 빈번하게 네비가 실행됐다 종료되는 오작동을 방지할 수 있습니다)")
                                .setPositiveButton("확인", object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface?, which: Int) {
                                        Toast.makeText(
                                            context,
                                            "유료 이용권으로 이용가능합니다",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                })
                                .setNegativeButton("취소", null)
                                .show())
                    } else if ((itemList[position] as TextRecyclerItem).tag == context.getString(R.string.set_mac_deivce)) {
                        // Same loading-then-delayed-build pattern as the app list. The device list
                        // dialog fills the width but wraps its height, and the loading dialog is
                        // closed once the device list is showing.
                        Activity_Main.setMyDialog(
                            AlertDialog.Builder(context)
                                .setMessage("장치 정보를 불러오는 중")
                                .setCancelable(false)
                                .show())

                        Handler().postDelayed({
                            val deviceListDialog = DeviceListDialog(context)
                            deviceListDialog.show()
                            val window = deviceListDialog.window
                            window?.setLayout(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                            Activity_Main.getMyDialog().dismiss()
                        }, 100)
                    } else if ((itemList[position] as TextRecyclerItem).tag == context.getString(R.string.registed_wifi_name)) {
                        // Releasing is offered only when a WiFi name is stored. With the "null"
                        // marker stored, the tap does nothing.
                        if (App.database.getRegistedWifiName() != "null") {
                            Activity_Main.setMyDialog(
                                AlertDialog.Builder(context)
                                    .setMessage("등록된 WIFI 장치를 해제하시겠습니까?")
                                    .setPositiveButton("확인", object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface?, which: Int) {
                                            // Name and MAC are both reset to "null", so checks
                                            // elsewhere in this file, which test the MAC, also see
                                            // the device as unregistered.
                                            App.database.setRegistedWifiName("null")
                                            App.database.setRegistedWifiMac("null")
                                            // The row is rebuilt from the stored name, which is
                                            // now "null", keeping the registered_wifi_name tag and
                                            // isPaid false. Its text therefore becomes the marker
                                            // string.
                                            itemList[position] = TextRecyclerItem(
                                                App.database.getRegistedWifiName(),
                                                context.getString(R.string.registed_wifi_name),
                                                false
                                            )
                                            notifyItemChanged(position)
                                        }
                                    })
                                    .setNegativeButton("취소", null)
                                    .show())
                        }

                    } else if ((itemList[position] as TextRecyclerItem).tag == context.getString(R.string.registed_bt_name)) {
                        // The Bluetooth row follows the same rules as the WiFi row above, with its
                        // own name and MAC keys.
                        if (App.database.getRegistedBtName() != "null") {
                            Activity_Main.setMyDialog(
                                AlertDialog.Builder(context)
                                    .setMessage("등록된 블루투스 장치를 해제하시겠습니까?")
                                    .setPositiveButton("확인", object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface?, which: Int) {
                                            // The name and MAC are cleared before the row is
                                            // rebuilt, so the rebuilt row's text reads the cleared
                                            // name.
                                            App.database.setRegistedBtName("null")
                                            App.database.setRegistedBtMac("null")
                                            itemList[position] = TextRecyclerItem(
                                                App.database.getRegistedBtName(),
                                                context.getString(R.string.registed_bt_name),
                                                false
                                            )
                                            notifyItemChanged(position)
                                        }
                                    })
                                    .setNegativeButton("취소", null)
                                    .show())
                        }
                    } else if ((itemList[position] as TextRecyclerItem).tag == context.getString(R.string.try_repair)) {
                        // After confirmation, the user sees a toast and the service is asked to
                        // reset its touch flags through sendServiceExtra. The toast appears before
                        // the intent is sent, so it does not mean the service has already acted.
                        Activity_Main.setMyDialog(
                            AlertDialog.Builder(context)
                                .setTitle("내부 플래그를 초기화 하시겠습니까?")
                                .setMessage("자동터치가 오작동을 일으킬 때 이 기능을 실행하세요")
                                .setPositiveButton("확인", object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface?, which: Int) {
                                        Toast.makeText(
                                            context,
                                            "내부 플래그 초기화 완료",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                        // This produces an intent whose extras are "for" =
                                        // "method" and "method" = "initializeTouchFlags()", sent
                                        // with startService to Service_AppListener.
                                        sendServiceExtra(
                                            "method",
                                            "initializeTouchFlags()"
                                        )
                                    }
                                })
                                .setNegativeButton("취소", null)
                                .show())

                    } else if ((itemList[position] as TextRecyclerItem).tag == context.getString(R.string.get_now_version_info)) {
                        // The title starts with the installed version name of the app_pkg package,
                        // or with "null" if that package is not found. The body comes from a
                        // string resource.
                        Activity_Main.setMyDialog(
                            AlertDialog.Builder(context)
                                .setTitle(getVersionName(context.getString(R.string.app_pkg)) + " 버전 업데이트 내용")
                                .setMessage(context.getString(R.string.now_version_info))
                                .show())

                    } else if ((itemList[position] as TextRecyclerItem).tag == context.getString(R.string.check_update)) {
                        // Behaves exactly like the app_version tag: a confirmation, then the
                        // market listing, with a toast on failure.
                        Activity_Main.setMyDialog(
                            AlertDialog.Builder(context)
                                .setTitle("업데이트 확인 및 리뷰")
                                .setMessage("플레이 스토어로 이동하시겠습니까?")
                                .setPositiveButton("확인", object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface?, which: Int) {
                                        try {
                                            context.startActivity(
                                                Intent(Intent.ACTION_VIEW)
                                                    .setData(Uri.parse("market://details?id=" + context.getString(R.string.app_pkg)))
                                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                            )
                                        } catch (e: Exception) {
                                            Toast.makeText(
                                                context,
                                                "스토어 연결 실패",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    }
                                })
                                .setNegativeButton("취소", null)
                                .show())
                    } else if ((itemList[position] as TextRecyclerItem).tag == context.getString(R.string.start_permission_page)) {
                        // Opens the permission page from the current activity without finishing
                        // it, with the same NO_HISTORY and SINGLE_TOP flags as the main-page
                        // launch.
                        context.startActivity(
                            Intent(
                                context,
                                Activity_Permission::class.java
                            ).addFlags(
                                Intent.FLAG_ACTIVITY_NO_HISTORY
                                        or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            )
                        )
                    }
                }
            })
        } else if (holder is BlankTextViewHolder) {
        } else if (holder is ParentTextViewHolder) {
            // The item's number is passed as-is to setBackgroundColor, so it must be a full ARGB
            // color int. For example, 0xFF2196F3 is opaque blue, but a bare 0x2196F3 would be
            // fully transparent.
            holder.parentLayout.setBackgroundColor((itemList[position] as ParentTextRecyclerItem).number)
            holder.descriptionText.setText((itemList[position] as ParentTextRecyclerItem).text)
            holder.descriptionText.setOnClickListener({
                if ((itemList[position] as ParentTextRecyclerItem).tag == context.getString(R.string.start_condition)) {
                } else if ((itemList[position] as ParentTextRecyclerItem).tag == context.getString(R.string.end_condition)) {
                } else if ((itemList[position] as ParentTextRecyclerItem).tag == context.getString(R.string.on_option)) {
                } else if ((itemList[position] as ParentTextRecyclerItem).tag == context.getString(R.string.off_option)) {
                }
            })
        } else if (holder is MacDeviceTextViewHolder) {
            // Device rows show the device text. A tap offers to register the device as the WiFi or
            // Bluetooth trigger, depending on the row's tag.
            holder.descriptionText.setText((itemList[position] as MacDeviceTextRecyclerItem).text)
            holder.descriptionText.setOnClickListener({
                if ((itemList[position] as MacDeviceTextRecyclerItem).tag == context.getString(R.string.connected_wifi_name)) {
                    Activity_Main.setMyDialog(
                        AlertDialog.Builder(context)
                            .setMessage("이 장치를 등록하시겠습니까?")
                            .setPositiveButton("확인", object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface?, which: Int) {
                                    // The name and MAC come from the tapped row. They are written
                                    // to the database first, and the rebuilt row reads the name
                                    // back from there.
                                    App.database.setRegistedWifiName(
                                        (itemList[position] as MacDeviceTextRecyclerItem).deviceName)
                                    App.database.setRegistedWifiMac(
                                        (itemList[position] as MacDeviceTextRecyclerItem).deviceMac)

                                    // 변경사항 적용
                                    itemList[itemList.size - 3] = TextRecyclerItem(
                                        App.database.getRegistedWifiName(),
                                        context.getString(R.string.registed_wifi_name),
                                        false
                                    )
                                    // The registered-WiFi row is expected to sit third from the
                                    // end of the list. For example, with 12 entries, index 9 is
                                    // replaced and refreshed. A list built in another order would
                                    // have a different row overwritten.
                                    notifyItemChanged(itemList.size - 3)
                                }
                            })
                            .setNegativeButton("취소", null)
                            .show())
                } else if ((itemList[position] as MacDeviceTextRecyclerItem).tag == context.getString(R.string.paired_bt_name)) {
                    Activity_Main.setMyDialog(
                        AlertDialog.Builder(context)
                            .setMessage("이 장치를 등록하시겠습니까?")
                            .setPositiveButton("확인", object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface?, which: Int) {
                                    // Stores the tapped device as the registered Bluetooth device,
                                    // using the same two keys that the release handler on the
                                    // registered_bt_name row resets to "null".
                                    App.database.setRegistedBtName(
                                        (itemList[position] as MacDeviceTextRecyclerItem).deviceName)
                                    App.database.setRegistedBtMac(
                                        (itemList[position] as MacDeviceTextRecyclerItem).deviceMac)

                                    itemList[itemList.size - 1] = TextRecyclerItem(
                                        App.database.getRegistedBtName(),
                                        context.getString(R.string.registed_bt_name),
                                        false
                                    )
                                    // The registered-Bluetooth row is expected to be the last
                                    // entry. For example, with 12 entries, index 11 is rewritten.
                                    notifyItemChanged(itemList.size - 1)
                                }
                            })
                            .setNegativeButton("취소", null)
                            .show())
                }
            })
        } else if (holder is SwitchViewHolder) {
            // The switch shows the stored flag of its item. The real preference lives in
            // App.database and is changed only by the click handler below.
            holder.mySwitch.setText((itemList[position] as SwitchRecyclerItem).text)
            holder.mySwitch.setChecked((itemList[position] as SwitchRecyclerItem).isFlag)

            // A Switch flips its own checked state before the click listener runs. Every read of
            // mySwitch.isChecked below therefore sees the new value the user just chose.
            holder.mySwitch.setOnClickListener({
                // Paid switches are forced back off for users without the VIP ticket. The list
                // entry and the database are left untouched, so only the visible switch is reset.
                if ((itemList[position] as SwitchRecyclerItem).isPaid && !App.database.isVipTicket()) {
                    Toast.makeText(context, "유료 이용권으로 이용가능합니다", Toast.LENGTH_SHORT).show()
                    holder.mySwitch.setChecked(false)
                } else {
                    // 변경사항 적용
                    itemList[position] = SwitchRecyclerItem(
                        (itemList[position] as SwitchRecyclerItem).text,
                        holder.mySwitch.isChecked,
                        (itemList[position] as SwitchRecyclerItem).tag,
                        (itemList[position] as SwitchRecyclerItem).isPaid
                    )
                    // The entry is rebuilt with the new checked state before the tag dispatch. Its
                    // arguments are, in order, text, flag, tag and isPaid. Handlers below that
                    // reset the switch later write another copy with false.
                    notifyItemChanged(position)

                    // The flag is saved, and the service is asked to register or unregister the
                    // power broadcast to match. Checking on sends "regist" and checking off sends
                    // "unregist".
                    if ((itemList[position] as SwitchRecyclerItem).tag == context.getString(R.string.start_when_power_conn)) {
                        App.database.setStartWhenPowerConn(holder.mySwitch.isChecked)
                        setBroadcastRegistration(
                            holder.mySwitch.isChecked,
                            (itemList[position] as SwitchRecyclerItem).tag
                        )

                        // The combined power-and-Bluetooth condition depends on power. Turning
                        // power off scans the whole list and clears every row tagged with the
                        // combined condition, both in the database and on screen.
                        if (!holder.mySwitch.isChecked) {
                            // 전원 OFF일 경우 전/블 조건 OFF로 변경
                            for (i in 0 until itemList.size) {
                                if (itemList[i] is SwitchRecyclerItem) {
                                    if ((itemList[i] as SwitchRecyclerItem).tag == context.getString(R.string.start_when_power_and_bt_conn)) {
                                        App.database.setStartWhenPowerAndBtConn(false)
                                        // The combined row is rebuilt with fixed text and isPaid
                                        // true. Its flag is read back from the database, which was
                                        // just set to false.
                                        itemList[i] = SwitchRecyclerItem(
                                            "등록된 블루투스와 전원 모두 연결 시 네비 실행",
                                            App.database.isStartWhenPowerAndBtConn(),
                                            context.getString(R.string.start_when_power_and_bt_conn),
                                            true
                                        )
                                        notifyItemChanged(i)
                                    }
                                }
                            }
                        }
                    } else if ((itemList[position] as SwitchRecyclerItem).tag == context.getString(R.string.start_when_wifi_conn)) {
                        // WiFi start is saved and its broadcast is registered even when no WiFi
                        // MAC is stored. In that case the user only gets a toast asking to
                        // register a device, and the switch stays on.
                        App.database.setStartWhenWifiConn(holder.mySwitch.isChecked)
                        setBroadcastRegistration(
                            holder.mySwitch.isChecked,
                            (itemList[position] as SwitchRecyclerItem).tag
                        )

                        if (holder.mySwitch.isChecked) {
                            if (App.database.getRegistedWifiMac() == "null") {
                                Toast.makeText(
                                    context,
                                    "설정 탭에서 WIFI장치를 등록해주세요",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    } else if ((itemList[position] as SwitchRecyclerItem).tag == context.getString(R.string.start_when_bt_conn)) {
                        // Handled like the WiFi case, but with the Bluetooth flag, broadcast and
                        // MAC check.
                        App.database.setStartWhenBtConn(holder.mySwitch.isChecked)
                        setBroadcastRegistration(
                            holder.mySwitch.isChecked,
                            (itemList[position] as SwitchRecyclerItem).tag
                        )

                        if (holder.mySwitch.isChecked) {
                            if (App.database.getRegistedBtMac() == "null") {
                                Toast.makeText(
                                    context,
                                    "설정 탭에서 블루투스 장치를 등록해주세요",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }

                        // Like the power-off branch, turning Bluetooth start off also clears the
                        // combined power-and-Bluetooth condition.
                        if (!holder.mySwitch.isChecked) {
                            // 블루투스 OFF일 경우 전/블 조건 OFF로 변경
                            for (i in 0 until itemList.size) {
                                if (itemList[i] is SwitchRecyclerItem) {
                                    if ((itemList[i] as SwitchRecyclerItem).tag == context.getString(R.string.start_when_power_and_bt_conn)) {
                                        App.database.setStartWhenPowerAndBtConn(false)
                                        itemList[i] = SwitchRecyclerItem(
                                            "등록된 블루투스와 전원 모두 연결 시 네비 실행",
                                            App.database.isStartWhenPowerAndBtConn(),
                                            context.getString(R.string.start_when_power_and_bt_conn),
                                            true
                                        )
                                        notifyItemChanged(i)
                                    }
                                }
                            }
                        }
                    }
                    // 충전 하고 블루투스 둘다 조건으로 설정함
                    else if ((itemList[position] as SwitchRecyclerItem).tag == context.getString(R.string.start_when_power_and_bt_conn)) {

                        // Only the combined flag is saved here, and no broadcast is registered
                        // under this tag. Turning it on relies on the power and Bluetooth
                        // broadcasts enabled in the loop below.
                        App.database.setStartWhenPowerAndBtConn(holder.mySwitch.isChecked)

                        if (holder.mySwitch.isChecked) {

                            // An information dialog about the timing between the Bluetooth
                            // connection and plugging in power. It has no buttons and does not
                            // block the changes made next.
                            Activity_Main.setMyDialog(
                                AlertDialog.Builder(context)
                                    .setTitle("참고하세요")
                                    .setMessage(
                                        "블루투스 연결을 감지 후 적어도 3초가 지난 후에 전원을 연결해야 정상동작 합니다. 반대의 상황도 마찬가지입니다."
                                    )
                                    .show())

                            // 충전 하면 자동실행
                            for (i in 0 until itemList.size) {
                                if (itemList[i] is SwitchRecyclerItem) {
                                    // Turning the combined condition on forces both underlying
                                    // switches on. Each one is saved, its row is rebuilt with
                                    // fixed text and isPaid false, and its broadcast is
                                    // registered. For example, with both off beforehand, two
                                    // "regist" intents go out, one for power and one for
                                    // Bluetooth. Turning the combined condition off changes
                                    // neither.
                                    if ((itemList[i] as SwitchRecyclerItem).tag == context.getString(R.string.start_when_power_conn)) {
                                        App.database.setStartWhenPowerConn(true)
                                        itemList[i] = SwitchRecyclerItem(
                                            "충전 시 네비 실행",
                                            App.database.isStartWhenPowerConn(),
                                            context.getString(R.string.start_when_power_conn),
                                            false
                                        )
                                        setBroadcastRegistration(
                                            true,
                                            context.getString(R.string.start_when_power_conn)
                                        )
                                        notifyItemChanged(i)
                                    }
                                    // ble 연결하면 자동실행
                                    else if ((itemList[i] as SwitchRecyclerItem).tag == context.getString(R.string.start_when_bt_conn)) {
                                        App.database.setStartWhenBtConn(true)
                                        itemList[i] = SwitchRecyclerItem(
                                            "등록된 블루투스 연결 시 네비 실행",
                                            App.database.isStartWhenBtConn(),
                                            context.getString(R.string.start_when_bt_conn),
                                            false
                                        )
                                        setBroadcastRegistration(
                                            true,
                                            context.getString(R.string.start_when_bt_conn)
                                        )
                                        notifyItemChanged(i)
                                    }
                                }
                            }
                        }
                    }

                    // 자동종료 평션
                    else if ((itemList[position] as SwitchRecyclerItem).tag == context.getString(R.string.end_when_power_disconn)) {
                        // The auto-stop switches follow the start pattern: save the flag, then
                        // register or unregister the broadcast under the row's tag.
                        App.database.setEndWhenPowerDisconn(holder.mySwitch.isChecked)
                        setBroadcastRegistration(
                            holder.mySwitch.isChecked,
                            (itemList[position] as SwitchRecyclerItem).tag
                        )
                    } else if ((itemList[position] as SwitchRecyclerItem).tag == context.getString(R.string.end_when_wifi_disconn)) {
                        App.database.setEndWhenWifiDisconn(holder.mySwitch.isChecked)
                        setBroadcastRegistration(
                            holder.mySwitch.isChecked,
                            (itemList[position] as SwitchRecyclerItem).tag
                        )

                        // As with auto-start, a missing WiFi MAC only produces a reminder toast.
                        // The flag and the registration are kept.
                        if (holder.mySwitch.isChecked) {
                            if (App.database.getRegistedWifiMac() == "null") {
                                Toast.makeText(
                                    context,
                                    "설정 탭에서 WIFI장치를 등록해주세요",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    } else if ((itemList[position] as SwitchRecyclerItem).tag == context.getString(R.string.end_when_bt_disconn)) {
                        // The Bluetooth disconnect condition follows the same save, register and
                        // warn steps as the WiFi one.
                        App.database.setEndWhenBtDisconn(holder.mySwitch.isChecked)
                        setBroadcastRegistration(
                            holder.mySwitch.isChecked,
                            (itemList[position] as SwitchRecyclerItem).tag
                        )

                        if (holder.mySwitch.isChecked) {
                            if (App.database.getRegistedBtMac() == "null") {
                                Toast.makeText(
                                    context,
                                    "설정 탭에서 블루투스 장치를 등록해주세요",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }

                    // 시스템 평션
                    else if ((itemList[position] as SwitchRecyclerItem).tag == context.getString(R.string.on_screen_orientation_on)) {
                        // Every row tagged on_* or off_* from here to off_hotspot_off only saves
                        // its flag. No broadcast or service intent is sent for them here.
                        App.database.setOnScreenOrientationOn(holder.mySwitch.isChecked)
                    } else if ((itemList[position] as SwitchRecyclerItem).tag == context.getString(R.string.on_wifi_on)) {
                        App.database.setOnWifiOn(holder.mySwitch.isChecked)
                    } else if ((itemList[position] as SwitchRecyclerItem).tag == context.getString(R.string.on_wifi_off)) {
                        App.database.setOnWifiOff(holder.mySwitch.isChecked)
                    } else if ((itemList[position] as SwitchRecyclerItem).tag == context.getString(R.string.on_bt_on)) {
                        App.database.setOnBtOn(holder.mySwitch.isChecked)
                    } else if ((itemList[position] as SwitchRecyclerItem).tag == context.getString(R.string.on_airplane_off)) {
                        App.database.setOnAirplaneOff(holder.mySwitch.isChecked)
                    } else if ((itemList[position] as SwitchRecyclerItem).tag == context.getString(R.string.on_gps_on)) {
                        App.database.setOnGpsOn(holder.mySwitch.isChecked)
                    } else if ((itemList[position] as SwitchRecyclerItem).tag == context.getString(R.string.on_data_on)) {
                        App.database.setOnDataOn(holder.mySwitch.isChecked)
                    } else if ((itemList[position] as SwitchRecyclerItem).tag == context.getString(R.string.on_hotspot_on)) {
                        App.database.setOnHotspotOn(holder.mySwitch.isChecked)
                    } else if ((itemList[position] as SwitchRecyclerItem).tag == context.getString(R.string.off_screen_orientation_off)) {
                        App.database.setOffScreenOrientationOff(holder.mySwitch.isChecked)
                    } else if ((itemList[position] as SwitchRecyclerItem).tag == context.getString(R.string.off_wifi_on)) {
                        App.database.setOffWifiOn(holder.mySwitch.isChecked)
                    } else if ((itemList[position] as SwitchRecyclerItem).tag == context.getString(R.string.off_wifi_off)) {
                        App.database.setOffWifiOff(holder.mySwitch.isChecked)
                    } else if ((itemList[position] as SwitchRecyclerItem).tag == context.getString(R.string.off_bt_off)) {
                        App.database.setOffBtOff(holder.mySwitch.isChecked)
                    } else if ((itemList[position] as SwitchRecyclerItem).tag == context.getString(R.string.off_airplane_on)) {
                        App.database.setOffAirplaneOn(holder.mySwitch.isChecked)
                    } else if ((itemList[position] as SwitchRecyclerItem).tag == context.getString(R.string.off_gps_off)) {
                        App.database.setOffGpsOff(holder.mySwitch.isChecked)
                    } else if ((itemList[position] as SwitchRecyclerItem).tag == context.getString(R.string.off_data_off)) {
                        App.database.setOffDataOff(holder.mySwitch.isChecked)
                    } else if ((itemList[position] as SwitchRecyclerItem).tag == context.getString(R.string.off_hotspot_off)) {
                        App.database.setOffHotspotOff(holder.mySwitch.isChecked)
                    } else if ((itemList[position] as SwitchRecyclerItem).tag == context.getString(R.string.off_lock_device_on)) {
                        // The lock flag is saved before the admin check. It stays on even when
                        // device-admin rights are missing or later refused.
                        App.database.setOffLockDeviceOn(holder.mySwitch.isChecked)

                        val devicePolicyManager =
                            context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                        val componentName =
                            ComponentName(context, MyAdminReceiver::class.java)
                        // Admin status is checked for MyAdminReceiver. The prompt appears only
                        // when that receiver is not active and the switch was just turned on;
                        // turning it off never prompts.
                        val isAdmin = devicePolicyManager.isAdminActive(componentName)
                        if (!isAdmin and holder.mySwitch.isChecked) {
                            Activity_Main.setMyDialog(
                                AlertDialog.Builder(context)
                                    .setTitle("권한을 허용하시겠습니까?")
                                    .setMessage("디바이스 관리자 권한이 필요한 특수 기능입니다. 확인 버튼을 눌러서 나오는 목록 중 ${context.getString(R.string.app_name)}을 찾아 권한을 허용해주세요")
                                    .setPositiveButton(
                                        "확인",
                                        object : DialogInterface.OnClickListener {
                                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                                // This opens the system device-admin list by
                                                // explicit component name. The user has to enable
                                                // this app there. Where the settings app has no such
                                                // screen, startActivity throws and a toast says so.
                                                try {
                                                    context.startActivity(
                                                        Intent().setComponent(
                                                            ComponentName(
                                                                "com.android.settings",
                                                                "com.android.settings.DeviceAdminSettings"
                                                            )
                                                        )
                                                    )
                                                } catch (e: Exception) {
                                                    Toast.makeText(context, "디바이스 관리자 목록을 열 수 없습니다", Toast.LENGTH_SHORT).show()
                                                }
                                            }
                                        })
                                    .setNegativeButton("취소", DialogInterface.OnClickListener { _, _ -> })
                                    .show())

                        }
                    } else if ((itemList[position] as SwitchRecyclerItem).tag == context.getString(R.string.set_floating_btn)) {
                        // The floating button flag is not set when the switch turns on, only when
                        // the user confirms. The dialog cannot be cancelled, so one of its three
                        // buttons always decides the final state.
                        if (holder.mySwitch.isChecked) {
                            Activity_Main.setMyDialog(
                                AlertDialog.Builder(context)
                                    .setTitle("참고하세요")
                                    .setMessage("네비가 정상적으로 실행되고 난 후 수동종료버튼(플로팅버튼)을 띄웁니다.")
                                    .setPositiveButton("확인", DialogInterface.OnClickListener { _, _ -> App.database.setSetFloatingBtn(true) })
                                    .setNegativeButton("취소", object : DialogInterface.OnClickListener {
                                        // Declining stores false and rewrites the entry with flag
                                        // false, so the rebound switch shows off again.
                                        override fun onClick(dialog: DialogInterface?, which: Int) {
                                            App.database.setSetFloatingBtn(false)
                                            itemList[position] = SwitchRecyclerItem(
                                                (itemList[position] as SwitchRecyclerItem).text,
                                                false,
                                                (itemList[position] as SwitchRecyclerItem).tag,
                                                (itemList[position] as SwitchRecyclerItem).isPaid
                                            )
                                            notifyItemChanged(position)
                                        }
                                    })
                                    .setNeutralButton("작동영상", object : DialogInterface.OnClickListener {
                                        // Watching the demo video also counts as not confirming.
                                        // The video opens, then the flag and the switch are reset
                                        // to off.
                                        override fun onClick(dialog: DialogInterface?, which: Int) {
                                            context.startActivity(
                                                Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse("https://youtu.be/FLOATING_BUTTON_VIDEO_ID")
                                                ).addFlags(
                                                    Intent.FLAG_ACTIVITY_NEW_TASK
                                                            or Intent.FLAG_ACTIVITY_NO_HISTORY
                                                ), null
                                            )
                                            App.database.setSetFloatingBtn(false)
                                            itemList[position] = SwitchRecyclerItem(
                                                (itemList[position] as SwitchRecyclerItem).text,
                                                false,
                                                (itemList[position] as SwitchRecyclerItem).tag,
                                                (itemList[position] as SwitchRecyclerItem).isPaid
                                            )
                                            notifyItemChanged(position)
                                        }
                                    }).setCancelable(false).show())
                        } else {
                            // Turning the switch off stores false at once, with no dialog.
                            App.database.setSetFloatingBtn(false)
                        }
                    } else if ((itemList[position] as SwitchRecyclerItem).tag == context.getString(R.string.confirm_user_start_sign)) {
                        // The confirmation dialog appears to everyone. The VIP check happens only
                        // when the user confirms, so a user without the ticket reads the
                        // explanation and then gets the paid-only toast.
                        if (holder.mySwitch.isChecked) {
                            Activity_Main.setMyDialog(
                                AlertDialog.Builder(context)
                                    .setTitle("참고하세요")
                                    .setMessage(
                                        "자동실행이 동작하기 전 팝업창으로 사용자의 동의을 받습니다. 만약 사용자가 동의하지 않는다면 자동실행이 동작하지 않습니다.\n\n(이 기능을 이용하면 실수로 네비가 실행되는 오작동을 방지 할 수 있습니다)"
                                    )
                                    .setPositiveButton("확인",
                                        object : DialogInterface.OnClickListener {
                                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                                // Only VIP users keep the flag. Everyone else has it
                                                // stored as false and sees the switch reset.
                                                if (App.database.isVipTicket()) {
                                                    App.database.setConfirmUserStartSign(true)
                                                } else {
                                                    Toast.makeText(
                                                        context,
                                                        "유료 이용권으로 이용가능합니다",
                                                        Toast.LENGTH_SHORT
                                                    ).show()
                                                    App.database.setConfirmUserStartSign(false)
                                                    itemList[position] = SwitchRecyclerItem(
                                                        (itemList[position] as SwitchRecyclerItem).text,
                                                        false,
                                                        (itemList[position] as SwitchRecyclerItem).tag,
                                                        (itemList[position] as SwitchRecyclerItem).isPaid
                                                    )
                                                    notifyItemChanged(position)
                                                }
                                            }
                                        })
                                    .setNegativeButton("취소", object : DialogInterface.OnClickListener {
                                        // Cancelling stores false and turns the switch back off,
                                        // as the non-VIP path does.
                                        override fun onClick(dialog: DialogInterface?, which: Int) {
                                            App.database.setConfirmUserStartSign(false)
                                            itemList[position] = SwitchRecyclerItem(
                                                (itemList[position] as SwitchRecyclerItem).text,
                                                false,
                                                (itemList[position] as SwitchRecyclerItem).tag,
                                                (itemList[position] as SwitchRecyclerItem).isPaid
                                            )
                                            notifyItemChanged(position)
                                        }
                                    })
                                    .setNeutralButton("작동영상", object : DialogInterface.OnClickListener {
                                        // Opening the demo video also leaves the feature off,
                                        // matching the floating button dialog.
                                        override fun onClick(dialog: DialogInterface?, which: Int) {
                                            context.startActivity(
                                                Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse("https://youtu.be/START_SIGN_VIDEO_ID")
                                                ).addFlags(
                                                    Intent.FLAG_ACTIVITY_NEW_TASK
                                                            or Intent.FLAG_ACTIVITY_NO_HISTORY
                                                ), null
                                            )
                                            App.database.setConfirmUserStartSign(false)
                                            itemList[position] = SwitchRecyclerItem(
                                                (itemList[position] as SwitchRecyclerItem).text,
                                                false,
                                                (itemList[position] as SwitchRecyclerItem).tag,
                                                (itemList[position] as SwitchRecyclerItem).isPaid
                                            )
                                            notifyItemChanged(position)
                                        }
                                    }).setCancelable(false).show())
                        } else {
                            // Turning the switch off stores false directly, with no dialog.
                            App.database.setConfirmUserStartSign(false)
                        }
                    } else if ((itemList[position] as SwitchRecyclerItem).tag == context.getString(R.string.confirm_user_end_sign)) {
                        // Mirrors the start-sign switch with the end-sign flag. The VIP check
                        // again happens only when the user confirms.
                        if (holder.mySwitch.isChecked) {
                            Activity_Main.setMyDialog(
                                AlertDialog.Builder(context)
                                    .setTitle("참고하세요")
                                    .setMessage(
                                        "자동종료가 동작하기 전 팝업창으로 사용자의 동의을 받습니다. 만약 사용자가 동의하지 않는다면 자동종료가 동작하지 않습니다.\n\n(이 기능을 이용하면 실수로 네비가 종료되는 오작동을 방지 할 수 있습니다)"
                                    )
                                    .setPositiveButton("확인",
                                        object : DialogInterface.OnClickListener {
                                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                                if (App.database.isVipTicket()) {
                                                    App.database.setConfirmUserEndSign(true)
                                                } else {
                                                    Toast.makeText(
                                                        context,
                                                        "유료 이용권으로 이용가능합니다",
                                                        Toast.LENGTH_SHORT
                                                    ).show()
                                                    App.database.setConfirmUserEndSign(false)
                                                    itemList[position] = SwitchRecyclerItem(
                                                        (itemList[position] as SwitchRecyclerItem).text,
                                                        false,
                                                        (itemList[position] as SwitchRecyclerItem).tag,
                                                        (itemList[position] as SwitchRecyclerItem).isPaid
                                                    )
                                                    notifyItemChanged(position)
                                                }
                                            }
                                        })
                                    .setNegativeButton("취소", object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface?, which: Int) {
                                            App.database.setConfirmUserEndSign(false)
                                            itemList[position] = SwitchRecyclerItem(
                                                (itemList[position] as SwitchRecyclerItem).text,
                                                false,
                                                (itemList[position] as SwitchRecyclerItem).tag,
                                                (itemList[position] as SwitchRecyclerItem).isPaid
                                            )
                                            notifyItemChanged(position)
                                        }
                                    })
                                    .setNeutralButton("작동영상", object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface?, which: Int) {
                                            context.startActivity(
                                                Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse("https://youtu.be/END_SIGN_VIDEO_ID")
                                                ).addFlags(
                                                    Intent.FLAG_ACTIVITY_NEW_TASK
                                                            or Intent.FLAG_ACTIVITY_NO_HISTORY
                                                ), null
                                            )
                                            App.database.setConfirmUserEndSign(false)
                                            itemList[position] = SwitchRecyclerItem(
                                                (itemList[position] as SwitchRecyclerItem).text,
                                                false,
                                                (itemList[position] as SwitchRecyclerItem).tag,
                                                (itemList[position] as SwitchRecyclerItem).isPaid
                                            )
                                            notifyItemChanged(position)
                                        }
                                    }).setCancelable(false).show())
                        } else {
                            App.database.setConfirmUserEndSign(false)
                        }
                    } else if ((itemList[position] as SwitchRecyclerItem).tag == context.getString(R.string.set_act_delay_time)) {
                        // The delay feature goes through this dialog too. Only confirming turns it
                        // on and opens the time picker; cancel and the video link turn it off
                        // again.
                        if (holder.mySwitch.isChecked) {
                            Activity_Main.setMyDialog(
                                AlertDialog.Builder(context)
                                    .setTitle("동작 지연시간을 설정할까요?")
                                    .setMessage(
                                        "조건탭의 <충전 시 자동실행>과 <충전 해제 시 자동종료>의 지연시간을 설정할 수 있습니다. (예를들어 10초로 설정하셨다면 충전 시 바로 네비가 실행되는 것이 아니라 \"10초가 지난 후에도 충전 중인가?\"를 판단하여 네비를 실행합니다. 반대의 상황도 마찬가지 입니다.)\n\n(이 기능을 이용하면 잠시 전원이 연결되고 끊기는 상황에서도 정상적으로 네비를 실행 및 종료시킬 수 있습니다.)"
                                    )
                                    .setPositiveButton("확인", object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface?, which: Int) {
                                            // The flag is set before the delay dialog opens. It
                                            // stays true even if that dialog is closed without
                                            // picking a time.
                                            App.database.setSetActDelayTime(true)
                                            val delayActTimeDialog = DelayTimeDialog(context)
                                            // The delay dialog cannot be dismissed by back or by
                                            // touching outside, and it is sized to its content
                                            // once shown.
                                            delayActTimeDialog.setCancelable(false)
                                            delayActTimeDialog.show()

                                            val window = delayActTimeDialog.window
                                            window?.setLayout(
                                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT
                                            )
                                        }
                                    })
                                    .setNegativeButton("취소", object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface?, which: Int) {
                                            // Cancelling stores false and puts the switch back to
                                            // off in the list.
                                            App.database.setSetActDelayTime(false)
                                            itemList[position] = SwitchRecyclerItem(
                                                (itemList[position] as SwitchRecyclerItem).text,
                                                false,
                                                (itemList[position] as SwitchRecyclerItem).tag,
                                                (itemList[position] as SwitchRecyclerItem).isPaid
                                            )
                                            notifyItemChanged(position)
                                        }
                                    })
                                    .setNeutralButton("작동영상", object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface?, which: Int) {
                                            context.startActivity(
                                                Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse("https://youtu.be/DELAY_TIME_VIDEO_ID")
                                                ).addFlags(
                                                    Intent.FLAG_ACTIVITY_NEW_TASK
                                                            or Intent.FLAG_ACTIVITY_NO_HISTORY
                                                ), null
                                            )
                                            // As in the other dialogs, the video choice resets the
                                            // flag and the switch.
                                            App.database.setSetActDelayTime(false)
                                            itemList[position] = SwitchRecyclerItem(
                                                (itemList[position] as SwitchRecyclerItem).text,
                                                false,
                                                (itemList[position] as SwitchRecyclerItem).tag,
                                                (itemList[position] as SwitchRecyclerItem).isPaid
                                            )
                                            notifyItemChanged(position)
                                        }
                                    }).setCancelable(false).show())
                        } else {
                            // Turning the switch off stores false with no dialog.
                            App.database.setSetActDelayTime(false)
                        }


                    }
                }

            })
        }
    }

    /**
     * Holds the header image and text views, which are found once when the holder is created.
     */
    class HeaderViewHolder : RecyclerView.ViewHolder {
        val headerImage: ImageView
        val headerText: TextView

        constructor(view: View) : super(view) {
            headerImage = view.findViewById(R.id.headerImg)
            headerText = view.findViewById(R.id.headerText)
        }
    }

    /**
     * Holds the description view of the shared text layout. The layout view is also looked up but
     * is not read by the adapter.
     */
    class TextViewHolder : RecyclerView.ViewHolder {
        private val textLayout: ConstraintLayout
        val descriptionText: TextView

        constructor(view: View) : super(view) {
            textLayout = view.findViewById(R.id.textLayout)
            descriptionText = view.findViewById(R.id.textDescription)
        }
    }

    /**
     * Holds no views, and binding it does nothing.
     */
    class BlankTextViewHolder : RecyclerView.ViewHolder {
        constructor(view: View) : super(view) {

        }
    }

    /**
     * Exposes the container, so binding can color it, and the text view of a parent row.
     */
    class ParentTextViewHolder : RecyclerView.ViewHolder {
        val parentLayout: ConstraintLayout
        val descriptionText: TextView

        constructor(view: View) : super(view) {
            parentLayout = view.findViewById(R.id.parentTextLayout)
            descriptionText = view.findViewById(R.id.parentTextDescription)
        }
    }

    /**
     * Finds the same two ids as TextViewHolder because device rows inflate the same layout.
     */
    class MacDeviceTextViewHolder : RecyclerView.ViewHolder {
        private val textLayout: ConstraintLayout
        val descriptionText: TextView

        constructor(view: View) : super(view) {
            textLayout = view.findViewById(R.id.textLayout)
            descriptionText = view.findViewById(R.id.textDescription)
        }
    }

    /**
     * Holds only the switch. The switch shows the row text as its own label.
     */
    class SwitchViewHolder : RecyclerView.ViewHolder {
        val mySwitch: Switch

        constructor(view: View) : super(view) {
            this.mySwitch = view.findViewById(R.id.mySwitch)
        }
    }

    /**
     * For example, turning on the start_when_power_conn switch sends "for" = "broadcast",
     * "conditionName" = that tag, and "broadcast" = "regist". The two branches differ only in
     * "regist" versus "unregist", and both go to the service through startService.
     */
    fun setBroadcastRegistration(isChecked: Boolean, conditionName: String) {
        // 체크 여부에 따라 서비스에 조건 브로드캐스트의 등록/해제를 요청한다
        if (isChecked) {
            Intent(context, Service_AppListener::class.java)
                .putExtra("for", "broadcast")
                .putExtra("conditionName", conditionName)
                .putExtra("broadcast", "regist")
                .also { intent -> context.startService(intent) }
        } else {
            Intent(context, Service_AppListener::class.java)
                .putExtra("for", "broadcast")
                .putExtra("conditionName", conditionName)
                .putExtra("broadcast", "unregist")
                .also { intent -> context.startService(intent) }
        }
    }

    /**
     * The first argument is used both as the value of "for" and as the key of the second extra.
     * For example, ("method", "initializeTouchFlags()") yields for=method and
     * method=initializeTouchFlags().
     */
    fun sendServiceExtra(dataType: String, dataName: String) {
        // "for" 키에 데이터 종류를 담고, 그 종류를 키로 데이터를 담아 서비스에 전달한다
        Intent(context, Service_AppListener::class.java)
            .putExtra("for", dataType)
            .putExtra(dataType, dataName)
            .also { intent -> context.startService(intent) }
    }

    /**
     * Looks up an installed package's version name through PackageManager. If the package is not
     * installed, the error is printed and the "null" marker is returned instead, so callers always
     * get a non-exception result.
     */
    fun getVersionName(pkg: String): String {
        try {
            val pInfo = context.getPackageManager().getPackageInfo(pkg, 0)
            return pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        // Reached only after NameNotFoundException. Other exceptions still propagate to the
        // caller.
        return "null"
    }

    /**
     * Asks the user to confirm re-authentication. The message explains that a purchase screen will
     * appear and should be backed out of.
     */
    fun showReauthDialog() {
        Activity_Main.setMyDialog(
            AlertDialog.Builder(context)
                .setTitle("재인증 하시겠습니까?")
                .setMessage("확인 버튼을 누르시면 임의의 제품 구매 화면이 뜹니다. 이때 구매는 하지 마시고 뒤로가기를 눌러주세요")
                .setPositiveButton(
                    "확인",
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            // 구매창 띄우기
                            val skuId = context.getString(R.string.subs_12_month)
                            // Connects a BillingHelper for the 12-month subscription id from
                            // resources with the flag set to true. This adapter does not keep a
                            // reference to it.
                            BillingHelper(context, skuId, true).connect()
                        }
                    })
                .setNegativeButton("취소", null)
                .show())
    }
}
