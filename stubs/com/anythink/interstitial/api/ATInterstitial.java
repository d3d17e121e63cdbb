/* Stand-in for the AnyThink ad SDK (not served): an interstitial, a plain full-screen placeholder. */
package com.anythink.interstitial.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.core.api.FullScreenAd;

public class ATInterstitial extends FullScreenAd {
    private ATInterstitialListener listener;

    public ATInterstitial(Context context, String placementId) {
        super(context, placementId);
    }

    public void setAdListener(ATInterstitialListener listener) {
        this.listener = listener;
    }

    /**
     * This stub reports no clicks or video events, while the AnyThink SDK also reports clicks on
     * the interstitial.
     */
    public void show(Activity activity) {
        ATAdInfo info = showDialog(activity, "Interstitial ad", Color.rgb(21, 101, 192));
        if (info != null && listener != null) {
            listener.onInterstitialAdShow(info);
        }
    }

    protected void onLoaded() {
        if (listener != null) listener.onInterstitialAdLoaded();
    }

    protected void onFailed(AdError error) {
        if (listener != null) listener.onInterstitialAdLoadFail(error);
    }

    protected void onClosed(ATAdInfo info) {
        if (listener != null) listener.onInterstitialAdClose(info);
    }
}
