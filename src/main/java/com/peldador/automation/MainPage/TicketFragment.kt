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
import com.peldador.automation.settings2.ImageItem
import com.peldador.automation.settings2.TextItem
import com.peldador.automation.dialog2.SettingsAdapter

class TicketFragment : Fragment() {

    /**
     * Filled only in onCreateView. Reading it before the first view is created throws
     * UninitializedPropertyAccessException.
     */
    lateinit var itemList : java.util.ArrayList<Any>
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_basic, container, false)

        itemList = arrayListOf(
            BasicItem("무료 이용권 받기", context!!.getString(R.string.get_free_ticket), false),
            BasicItem("유료 이용권 구매하기",context!!.getString(R.string.get_vip_ticket), false),
            BasicItem("유료 이용권 재인증",context!!.getString(R.string.verify_ticket), false),
            BasicItem("내 이용권 관리",context!!.getString(R.string.my_ticket_info), false),
            BasicItem("문의하기",context!!.getString(R.string.inquire), false),
            TextItem("","null", false),
            TextItem("","null", false)
        )

        // Exactly one header is inserted at index 0, so it always ends up first, above the ticket
        // actions. The paid ticket is checked first, so when both isVipTicket and isFreeTicket
        // are true, the paid header is shown.
        if(App.database.isVipTicket()){ // 현재는 유료 이용권
            itemList.add(0,ImageItem(R.drawable.diamond_badge_512px_freepik,"유료 이용권을 사용중이시군요\n구매해주셔서 감사합니다 : )", "null", false))
        }else if(App.database.isFreeTicket()){
            itemList.add(0,ImageItem(R.drawable.gift_512px_freepik,"무료 이용권을 사용중이시군요\n이용해주셔서 감사합니다 : )", "null", false))
        }else{
            itemList.add(0,ImageItem(R.drawable.happy_512px_freepik,"현재 이용권 정보가 없습니다\n무료 이용권으로 앱을 체험해보세요 : )", "null", false))
        }

        view.findViewById<RecyclerView>(R.id.basicFragmentRecyclerView).adapter = SettingsAdapter(activity!!,itemList)
        view.findViewById<RecyclerView>(R.id.basicFragmentRecyclerView).layoutManager = LinearLayoutManager(context)
        return view
    }
}
