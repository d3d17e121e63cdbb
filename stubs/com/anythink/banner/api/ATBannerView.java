/*
 * Stand-in for the AnyThink ad SDK (not served): a banner view. loadAd loads a plain placeholder
 * banner (it fails without a placement id), shows it once the view is on screen, and reports a tap
 * on it as a click and its close button as a close.
 */
package com.anythink.banner.api;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.core.api.PlaceholderAd;

public class ATBannerView extends FrameLayout {
    private String placementId;
    private ATBannerListener listener;

    public ATBannerView(Context context) {
        super(context);
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setBannerAdListener(ATBannerListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        PlaceholderAd.post(() -> {
            if (listener == null) {
                return;
            }
            if (placementId == null || placementId.isEmpty()) {
                listener.onBannerFailed(new AdError("3001", "placement id is empty"));
                return;
            }
            final ATAdInfo info = new ATAdInfo(placementId, "banner");
            removeAllViews();
            FrameLayout ad = PlaceholderAd.view(getContext(), "Banner ad", Color.rgb(106, 27, 154),
                    () -> listener.onBannerClose(info));
            PlaceholderAd.label(ad).setOnClickListener(v -> listener.onBannerClicked(info));
            addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            listener.onBannerLoaded();
            listener.onBannerShow(info);
        });
    }
}
