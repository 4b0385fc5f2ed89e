/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which no registry here
 * serves: only the members this app calls. Nothing is fetched or shown; a load reports to its
 * listener on the main looper, loaded when the device has a connected network, else failed with
 * the SDK's network error code (2).
 */
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import com.google.android.gms.ads.reward.RewardedVideoAd

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
}

/** Posts the outcome of a load to the main looper: null when loaded, else the error code. */
internal fun postLoad(context: Context, result: (Int?) -> Unit) {
    val network = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
    val error = if (network?.isConnected == true) null else 2
    Handler(Looper.getMainLooper()).post { result(error) }
}

/** The banner: a grey bar once a load succeeds. */
class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(request: AdRequest) {
        postLoad(context) { error -> if (error == null) setBackgroundColor(Color.LTGRAY) }
    }
}

class InterstitialAd(private val context: Context) {
    private var listener: AdListener? = null

    fun setAdUnitId(adUnitId: String) {}

    fun setAdListener(listener: AdListener) { this.listener = listener }

    fun loadAd(request: AdRequest) {
        postLoad(context) { error -> if (error == null) listener?.onAdLoaded() else listener?.onAdFailedToLoad(error) }
    }

    /** Shows nothing: the stand-in has no ad to display. */
    fun show() {}
}

object MobileAds {
    private var rewardedVideoAd: RewardedVideoAd? = null

    fun initialize(context: Context, applicationCode: String) {}

    /** One rewarded video ad for the application, as the SDK's singleton. */
    fun getRewardedVideoAdInstance(context: Context): RewardedVideoAd {
        val ad = rewardedVideoAd?.takeIf { it.context === context.applicationContext } ?: RewardedVideoAd(context.applicationContext)
        rewardedVideoAd = ad
        return ad
    }
}
