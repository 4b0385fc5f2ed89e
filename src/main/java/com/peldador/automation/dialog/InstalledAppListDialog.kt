/*
 * Shows the launchable apps in a list. When one is tapped, it stores that app's package name,
 * label and icon in App.database and closes. onCreate queries the activities that handle
 * ACTION_MAIN with CATEGORY_LAUNCHER and sorts them by display name into installedAppInfoList. It
 * then derives three parallel lists from it, for icons, labels and package names, which share
 * indices. InstalledAppAdapter maps each row position to the same index in all three lists. The
 * two getters read installedAppInfoList, so they work only after onCreate has set it.
 */
package com.peldador.automation.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.peldador.automation.App
import com.peldador.automation.R
import com.peldador.automation.Resources
import java.util.Collections

class InstalledAppListDialog(private val context: Activity): Dialog(context){
    // 설치된 앱의 패키지 이름으로 Icon 로드하여 리턴
    private fun loadAppIcons(installedAppPkgList: ArrayList<String>): ArrayList<Drawable>{
        val appIconList = ArrayList<Drawable>()
        // The loop adds exactly one icon per package, whether it succeeds or fails. The result
        // therefore has the input's size, and icon i belongs to package i.
        for(i in installedAppPkgList.indices){
            // An unknown package name falls back to the system's default activity icon.
            try { appIconList.add(context.packageManager.getApplicationIcon(installedAppPkgList[i])) }
            catch (e: PackageManager.NameNotFoundException){ e.printStackTrace(); appIconList.add(context.packageManager.defaultActivityIcon) }
            catch (e: OutOfMemoryError){
                // The OutOfMemoryError is caught per icon, so the loop goes on with the rest of
                // the packages after the toast. A failed icon gives the default one, so each
                // icon keeps the index of its name.
                Toast.makeText(context,"램이 부족합니다\n다른 앱을 종료해주세요",Toast.LENGTH_LONG).show()
                appIconList.add(context.packageManager.defaultActivityIcon)
            }
        }
        return appIconList
    }

    // 컨텍스트로부터 설치된 어플리케이션들의 정보를 받아옴
    lateinit var installedAppInfoList: List<ResolveInfo>

    // 설치된 어플리케이션들의 이름을 담은 어레이리스트를 리턴
    fun getInstalledAppNames(): ArrayList<String>{
        val installedAppNameList = ArrayList<String>()
        for(i in installedAppInfoList.indices)
            // The label is loaded from the launcher activity, so it can differ from the
            // application's own label.
            installedAppNameList.add(installedAppInfoList[i].activityInfo.loadLabel(context.packageManager).toString())

        return installedAppNameList
    }

    // 설치된 어플리케이션들의 패키지 이름을 담은 어레이리스트를 리턴
    fun getInstalledPackageNames(): ArrayList<String>{
        val installedAppPackageNameList = ArrayList<String>()
        for(i in installedAppInfoList.indices)
            // An app with several launcher activities gives one entry per activity, so a package
            // name can repeat.
            installedAppPackageNameList.add(installedAppInfoList[i].activityInfo.packageName)

        return installedAppPackageNameList
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.fragment_basic)

        // 설치된 어플리케이션들의 정보를 받아옴
        val mainIntent = Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER)
        installedAppInfoList = context.packageManager.queryIntentActivities(mainIntent, 0)
        // Sorting happens in place and before any list is derived, so the icons, names and
        // packages all follow this display-name order.
        Collections.sort(installedAppInfoList, ResolveInfo.DisplayNameComparator(context.packageManager))

        // RecyclerView 설정
        findViewById<RecyclerView>(Resources.Id.basicFragmentRecyclerView).layoutManager = LinearLayoutManager(context)
        // Every icon is loaded here, before the adapter exists. getInstalledPackageNames is called
        // twice, and both calls yield equal lists because installedAppInfoList does not change in
        // between.
        findViewById<RecyclerView>(Resources.Id.basicFragmentRecyclerView).adapter = InstalledAppListDialog.InstalledAppAdapter(context,this,loadAppIcons(getInstalledPackageNames()),getInstalledAppNames(),getInstalledPackageNames())
    }

    // 설치된 어플리케이션 목록을 화면에 뿌려주기 위한 RecyclerView.Adapter
    class InstalledAppAdapter(val context: Activity, val installedAppListDialog: InstalledAppListDialog, private val appIconList: ArrayList<Drawable>, val appNameList: ArrayList<String>, val appPkgList: ArrayList<String>): RecyclerView.Adapter<RecyclerView.ViewHolder>(){

        // 어플리케이션 정보를 출력하기 위한 ViewHolder
        class InstalledAppViewHolder(view: View): RecyclerView.ViewHolder(view){
            val layout: ConstraintLayout = view.findViewById(Resources.Id.installedAppLayout)
            val icon: ImageView = view.findViewById(Resources.Id.installedAppImg)
            val installedAppName: TextView = view.findViewById(Resources.Id.installedAppName)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // attachToRoot is false because the RecyclerView adds the row view itself.
            val view = LayoutInflater.from(context).inflate(R.layout.item_installed_app_list_recyclerview,parent,false)
            return InstalledAppViewHolder(view)
        }

        /**
         * The count comes from the names. Since all three lists are built from the same sorted
         * list, they have the same length.
         */
        override fun getItemCount(): Int { return appNameList.size }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder: InstalledAppViewHolder = holder as InstalledAppViewHolder

            try {
                // Glide draws the already loaded Drawable. Any exception it throws is swallowed,
                // so the name below is still set.
                Glide.with(context).load(appIconList[position]).into(viewHolder.icon)
            } catch (e: Exception){  }
            viewHolder.installedAppName.text = appNameList[position]

            viewHolder.layout.setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    // position is captured when the row is bound. That is enough here because the
                    // lists never change after the adapter is built.
                    App.database.setSelectedPkg(appPkgList[position])
                    App.database.setSelectedAppName(appNameList[position])
                    // The stored icon is fetched again by package through App.database.getAppIcon
                    // rather than taken from appIconList. The `!!` throws if that call returns
                    // null.
                    App.database.setSelectedAppImg((App.database.getAppIcon(context.packageManager,appPkgList[position]))!!)

                    // The dialog is dismissed before the toast. The toast uses the Activity, so it
                    // still shows after the dialog closes.
                    installedAppListDialog.dismiss()
                    Toast.makeText(context, "설정한 앱은 길게 눌러\n다시 해제 할 수 있습니다",Toast.LENGTH_LONG).show()
                }
            })
        }
    }
}
