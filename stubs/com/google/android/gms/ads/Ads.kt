// A plain stand-in for the ad service (com.google.android.gms.ads), which is not served here:
// it holds only what MainActivity calls and shows no ads.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

object MobileAds {
    /**
     * Does nothing here, while the real MobileAds.initialize starts the ads SDK.
     */
    fun initialize(context: Context, appId: String) {}
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Does nothing here, while the real AdView.loadAd fetches and shows an ad.
     */
    fun loadAd(request: AdRequest) {}
}
