/*
 * Builds a native ad's view in code and fills it from a NativeAd. createView makes a white frame
 * whose first child is a vertical column of image, title and text, with a close box laid over the
 * top-right corner. renderAdView relies on that exact child order to find the views. The most
 * recently created column and close box are kept for getClickView and closeArea.
 */
package com.lanvadex.impl;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.anythink.nativead.api.ATNativeAdRenderer;
import com.anythink.nativead.api.NativeAd;

/**
 * Renders a native ad into a view: its image, title and text, with a close area in the corner.
 * The whole ad is the click view.
 */
public class NativeDemoRender implements ATNativeAdRenderer {
    private final Context mContext;
    private View mClickView;
    public View closeArea;

    public NativeDemoRender(Context context) {
        mContext = context;
    }

    @Override
    public View createView(Context context) {
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.WHITE);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        ImageView image = new ImageView(context);
        TextView title = new TextView(context);
        title.setTextColor(Color.BLACK);
        title.setTextSize(20);
        TextView text = new TextView(context);
        text.setTextColor(Color.DKGRAY);
        content.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        content.addView(title);
        content.addView(text);
        // The column fills the frame and is added first, so the close box added after it draws on
        // top of it.
        root.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        TextView close = new TextView(context);
        close.setText("X");
        close.setTextColor(Color.WHITE);
        close.setBackgroundColor(Color.DKGRAY);
        close.setGravity(Gravity.CENTER);
        // These sizes are in pixels, not dp: a 64 by 64 box pinned to the top-right corner.
        root.addView(close, new FrameLayout.LayoutParams(64, 64, Gravity.TOP | Gravity.RIGHT));
        // Each createView call overwrites both fields, so they point at the most recently created
        // view.
        closeArea = close;
        mClickView = content;
        return root;
    }

    @Override
    public void renderAdView(View view, NativeAd ad) {
        // The view must come from createView: the casts and child indexes 0 to 2 follow the order
        // the views were added in, and a view of another shape fails the casts.
        LinearLayout content = (LinearLayout) ((FrameLayout) view).getChildAt(0);
        ((ImageView) content.getChildAt(0)).setImageDrawable(ad.getMainImage());
        ((TextView) content.getChildAt(1)).setText(ad.getTitle());
        ((TextView) content.getChildAt(2)).setText(ad.getDescriptionText());
    }

    /**
     * Null until createView has run.
     */
    public View getClickView() {
        return mClickView;
    }
}
