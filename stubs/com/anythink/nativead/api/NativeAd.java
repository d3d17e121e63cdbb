/*
 * Stand-in for the AnyThink ad SDK (not served): a loaded native ad, a plain placeholder with a
 * title, a text and a coloured image. Once prepared, its impression is timed by the SDK's tracker
 * (com.anythink.basead.a.a_2): shown for a second on screen, it counts as seen, and its (empty)
 * video plays. The SDK's own Dislike button closes it.
 */
package com.anythink.nativead.api;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.anythink.basead.a.a_2;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.common.e.j;
import com.anythink.core.common.e.k;

public class NativeAd {
    private static final long IMPRESSION_MILLIS = 1000;

    private final Context mContext;
    private final String mPlacementId;
    private ATNativeEventListener eventListener;
    private ATNativeDislikeListener dislikeListener;
    private a_2 impressionTracker;

    NativeAd(Context context, String placementId) {
        mContext = context;
        mPlacementId = placementId;
    }

    public String getTitle() {
        return "Native ad";
    }

    public String getDescriptionText() {
        return "Placement " + mPlacementId;
    }

    public Drawable getMainImage() {
        GradientDrawable image = new GradientDrawable();
        image.setColor(Color.rgb(0, 137, 123));
        image.setSize(240, 120);
        return image;
    }

    public void setNativeEventListener(ATNativeEventListener listener) {
        eventListener = listener;
    }

    public void setDislikeCallbackListener(ATNativeDislikeListener listener) {
        dislikeListener = listener;
    }

    public void renderAdView(ATNativeAdView view, ATNativeAdRenderer renderer) {
        View content = renderer.createView(view.getContext());
        renderer.renderAdView(content, this);
        view.removeAllViews();
        view.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void prepare(final ATNativeAdView view, View clickView, FrameLayout.LayoutParams dislikeParams) {
        final ATAdInfo info = new ATAdInfo(mPlacementId, "native");
        if (clickView != null) {
            clickView.setOnClickListener(v -> {
                if (eventListener != null) eventListener.onAdClicked(view, info);
            });
        }
        Button dislike = new Button(view.getContext());
        dislike.setText("Dislike");
        dislike.setOnClickListener(v -> {
            if (dislikeListener != null) dislikeListener.onAdCloseButtonClick(view, info);
        });
        view.addView(dislike, dislikeParams != null ? dislikeParams : new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT));
        j adInfo = new j();
        adInfo.j = 1;
        adInfo.l = new k(2, IMPRESSION_MILLIS);
        // The impression callback also reports video start and end at once, with no video played;
        // the AnyThink SDK sends those only while a video ad actually plays.
        impressionTracker = new a_2(view, adInfo, () -> {
            if (eventListener != null) {
                eventListener.onAdImpressed(view, info);
                eventListener.onAdVideoStart(view);
                eventListener.onAdVideoEnd(view);
            }
        });
        impressionTracker.a();
    }

    public void destory() {
        if (impressionTracker != null) {
            impressionTracker.b();
            impressionTracker = null;
        }
    }
}
