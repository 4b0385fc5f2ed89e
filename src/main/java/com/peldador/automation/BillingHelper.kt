/*
 * Runs a subscription purchase for one product ID through the Play Billing client and records the
 * outcome as a VIP flag in App.database. connect() builds a client with this object as its
 * purchase listener, opens the connection, looks up the product as a "subs" item and launches the
 * billing flow on the given activity. The billing client then delivers the result to
 * onPurchasesUpdated, which stores the flag. After a purchase, or after a re-check when showResult
 * is set, it schedules Activity_Main to start about 100 ms later and closes every activity in the
 * task. connect() must run first, since it is the only place billingClient is set.
 */
package com.peldador.automation

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.peldador.automation.MainPage.Activity_Main

open class BillingHelper (val context: Activity, val productId : String, private val showResult : Boolean) : PurchasesUpdatedListener{

    /**
     * Reading this before connect() has run throws UninitializedPropertyAccessException.
     */
    lateinit var billingClient: BillingClient

    fun connect(){
        billingClient = BillingClient
            .newBuilder(context)
            .setListener(this)
            .build()

        billingClient.startConnection(object : BillingClientStateListener{
            override fun onBillingSetupFinished(responseCode: Int) {
                // Stays null when the lookup returns an empty list, so the null reaches
                // launchBillingFlow and the NullPointerException branch shows a toast.
                var flowParams: BillingFlowParams? = null
                if(responseCode==BillingClient.BillingResponse.OK){

                    // The lookup carries exactly one SKU, the productId given to the constructor.
                    val skuList : List<String> = ArrayList<String>().also {
                        it.add(productId)
                    }

                    val params = SkuDetailsParams.newBuilder().also {
                        it.setSkusList(skuList).setType("subs")
                    }

                    billingClient.querySkuDetailsAsync(params.build(), object : SkuDetailsResponseListener {
                        override fun onSkuDetailsResponse(skuResponseCode: Int, products: MutableList<SkuDetails>?) {
                            if (skuResponseCode == BillingClient.BillingResponse.OK && products != null) {
                                // Each pass overwrites flowParams, so if several products come
                                // back only the last one is launched.
                                products.forEach {
                                    flowParams = BillingFlowParams.newBuilder().setSkuDetails(it).build()
                                }

                                try {
                                    billingClient.launchBillingFlow(context, flowParams)
                                }catch (e:NullPointerException){
                                    Toast.makeText(context, "로드 할 제품이 없습니다\n개발자에게 문의해주세요", Toast.LENGTH_LONG).show()
                                }


                            } else {
                                Toast.makeText(context, "제품 가져오기 실패\n실패코드 : $skuResponseCode", Toast.LENGTH_SHORT).show()
                            }
                        }
                    })
                }else{
                    // Any setup code other than OK stops here without a product lookup and shows
                    // the code in a toast.
                    Toast.makeText(context, "프로세스 커넥션 실패\n실패코드 : $responseCode", Toast.LENGTH_SHORT).show()
                }
            }

            // This only informs the user and does not try to reconnect.
            override fun onBillingServiceDisconnected() {
                Toast.makeText(context, "프로세스 커넥션 끊김", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onPurchasesUpdated(result: Int, purchases: MutableList<Purchase>?) {

        when{
            result == BillingClient.BillingResponse.OK && purchases != null -> {
                // A non-null but empty list leaves the stored flag unchanged and shows nothing.
                if(purchases.size>0){
                    App.database.setVipTicket(true)
                    Toast.makeText(context, "이용권 구매완료 !\n앱을 재시작합니다", Toast.LENGTH_LONG).show()

                    // FLAG_CANCEL_CURRENT with request code 999 replaces any earlier pending
                    // intent with that code. The RTC alarm fires it 100 ms from now, after
                    // finishAffinity below has closed this task's activities.
                    Intent(context, Activity_Main::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).let { optionIntent ->
                        PendingIntent.getActivity(context, 999, optionIntent, PendingIntent.FLAG_CANCEL_CURRENT).let { resultPendingIntent ->
                            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).let { manager ->
                                manager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, resultPendingIntent)
                            }
                        }
                    }

                    context.finishAffinity()
                }
            }

            result == BillingClient.BillingResponse.USER_CANCELED || result == BillingClient.BillingResponse.ITEM_ALREADY_OWNED -> {
                // Rebuilds the flag from the client's "subs" purchases. For example, a cancel
                // while one subscription is active still sets it to true, and a cancel with none
                // sets it to false.
                val vip = billingClient.queryPurchases("subs")
                App.database.setVipTicket(vip!=null && vip!!.purchasesList.size>0)
                // The restart happens only when showResult is true; otherwise the flag changes
                // without any message.
                if(showResult){
                    Toast.makeText(context, "재인증 완료 !\n앱을 재시작 합니다", Toast.LENGTH_SHORT).show()

                    Intent(context, Activity_Main::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).let { optionIntent ->
                        PendingIntent.getActivity(context, 999, optionIntent, PendingIntent.FLAG_CANCEL_CURRENT).let { resultPendingIntent ->
                            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).let { manager ->
                                manager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, resultPendingIntent)
                            }
                        }
                    }
                    context.finishAffinity()
                }

            }

            else -> {
                // Other result codes leave the stored flag untouched.
                if(showResult)
                    Toast.makeText(context, "재인증 실패 ("+result.toString()+")\n개발자에게 문의해주세요", Toast.LENGTH_SHORT).show()
            }
        }
    }

}
