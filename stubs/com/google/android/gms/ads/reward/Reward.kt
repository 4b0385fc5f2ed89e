/*
 * Stand-in for the rewarded video part of the Google Mobile Ads SDK
 * (com.google.android.gms.ads.reward): only the members this app calls. A load reports as the
 * banner and interstitial stand-ins do; show() after a load plays nothing and reports the reward.
 */
package com.google.android.gms.ads.reward

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.postLoad

interface RewardItem

interface RewardedVideoAdListener {
    fun onRewardedVideoAdLoaded()
    fun onRewardedVideoAdOpened()
    fun onRewardedVideoStarted()
    fun onRewardedVideoAdClosed()
    fun onRewarded(rewardItem: RewardItem?)
    fun onRewardedVideoAdLeftApplication()
    fun onRewardedVideoAdFailedToLoad(errorCode: Int)
    fun onRewardedVideoCompleted()
}

class RewardedVideoAd(val context: Context) {
    var rewardedVideoAdListener: RewardedVideoAdListener? = null
    private var loaded = false

    fun loadAd(adUnitId: String, request: AdRequest) {
        postLoad(context) { error ->
            loaded = error == null
            if (error == null) rewardedVideoAdListener?.onRewardedVideoAdLoaded()
            else rewardedVideoAdListener?.onRewardedVideoAdFailedToLoad(error)
        }
    }

    fun show() {
        if (!loaded) return
        loaded = false
        rewardedVideoAdListener?.onRewarded(object : RewardItem {})
    }
}
