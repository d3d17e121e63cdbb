/*
 * Shows an AnyThink banner in an overlay layout laid over the activity's content, and shows it
 * again after it fails or is closed. showBannerAD does all its work on the UI thread. It removes
 * the previous banner and overlay, inflates a new overlay by resource name, sizes the banner from
 * screen pixels and the orientation captured in the constructor, then attaches a listener and
 * starts the load. The failure and close callbacks post a delayed call back into showBannerAD, so
 * the cycle repeats. The container and layout params are static, so every instance shares the
 * container from the last overlay shown.
 */
package com.lanvadex.ads;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.anythink.banner.api.ATBannerListener;
import com.anythink.banner.api.ATBannerView;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.fakerandroid.boot.Contants;

public class BannerAd {
    Configuration configuration;
    int orientation;


    private static RelativeLayout.LayoutParams bannerLayoutParams;
    ATBannerView mBannerView;
    private static RelativeLayout mBannerContainer;
    private int bannerRestartTime;
    private ViewGroup mBannerViewGroup;
    private boolean isLoaded = false;

    private Activity mActivity;

    private String showNode,mNodeId;
    private String mUnitId;

    public BannerAd(Activity mActivity, int mPlatformId) {
        this.mActivity = mActivity;
        this.configuration = mActivity.getResources().getConfiguration();
        // Orientation is read once, at construction; a later rotation does not change how
        // showBannerAD sizes the banner.
        this.orientation = configuration.orientation;
    }

    /**
     * Every call inflates a new layout, adds it to the activity and creates a new banner view. The
     * previous banner view and overlay are first taken off the screen.
     */
    public void showBannerAD(){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("加载Banner:", "" + mNodeId);
                // Any value other than exactly "TOP" or "BOTTOM" falls back to CENTER_HORIZONTAL.
                // The chosen rule is written back into the shared Contants.banner_position and
                // applied by addRule below.
                if (Contants.banner_position_value.equals("TOP"))
                {
                    Contants.banner_position =  RelativeLayout.ALIGN_PARENT_TOP;
                }
                else if (Contants.banner_position_value.equals("BOTTOM"))
                {
                    Contants.banner_position = RelativeLayout.ALIGN_PARENT_BOTTOM;
                }
                else
                {
                    Contants.banner_position = RelativeLayout.CENTER_HORIZONTAL;
                }
                // The container here is the one found in the previous overlay, so the old banner
                // leaves it before the field points to a new view.
                if (mBannerView != null) {


                    mBannerContainer.removeView(mBannerView);
                }
                // Detaching the earlier overlay keeps repeated calls, including the 20-second
                // restarts, from stacking full-window overlays on the activity.
                if (mBannerViewGroup != null && mBannerViewGroup.getParent() != null) {
                    ((ViewGroup) mBannerViewGroup.getParent()).removeView(mBannerViewGroup);
                }

                mBannerView = new ATBannerView(mActivity);
                mBannerView.setPlacementId(Contants.BANNER_ID);
                Log.e("getWidth:",""+mBannerView.getWidth());
                Log.e("getHeight:",""+mBannerView.getHeight());
                Log.e("getMeasuredWidth:",""+mBannerView.getMeasuredWidth());
                Log.e("getMeasuredHeight:",""+mBannerView.getMeasuredHeight());
                Log.e("getScrollBarSize:",""+mBannerView.getScrollBarSize());
                // Raw display sizes in pixels; they are used only for the landscape banner size.
                int deviceWidth = mBannerView.getResources().getDisplayMetrics().widthPixels;
                int deviceHeight = mBannerView.getResources().getDisplayMetrics().heightPixels;
                Log.e("宽:"+deviceWidth + ",高:" + deviceHeight, "");

                // The layout is found by name at runtime, so the app package must contain a layout
                // named activity_banner with a view id bannerContainer_tap inside it.
                mBannerViewGroup = (ViewGroup) LayoutInflater.from(mActivity).inflate(mActivity.getResources()
                        .getIdentifier("activity_banner", "layout", mActivity.getPackageName()), null);

                RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                // addContentView places the overlay on top of the activity's existing content,
                // filling the window.
                mActivity.addContentView(mBannerViewGroup, contentParams);

                // The container is looked up in this overlay, not in an earlier one.
                mBannerContainer = mBannerViewGroup.findViewById(mActivity.getResources()
                        .getIdentifier("bannerContainer_tap", "id", mActivity.getPackageName()));
                mBannerViewGroup.setVisibility(View.VISIBLE);




                // Example: a 2400x1080 landscape display gives a 1200x180 pixel banner. In
                // portrait the banner spans the full width and is a fixed 240 pixels tall,
                // whatever the density.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    bannerLayoutParams = new RelativeLayout.LayoutParams(deviceWidth / 2, deviceHeight / 6);
                } else {

                    bannerLayoutParams = new RelativeLayout.LayoutParams(deviceWidth, 240);


                }
                bannerLayoutParams.addRule(Contants.banner_position);



                // The banner is placed in the layout before the listener is set and before loadAd
                // is called.
                mBannerContainer.addView(mBannerView,bannerLayoutParams);

                mBannerView.setBannerAdListener(new ATBannerListener(){

                    @Override
                    public void onBannerLoaded() {
                        Log.e("Banner onBannerLoaded","");
                        mBannerViewGroup.setVisibility(View.VISIBLE);

                    }

                    @Override
                    public void onBannerFailed(AdError adError) {
                        Log.e("Banner onBannerFailed:","" + adError.printStackTrace());
                        // After 20 seconds the whole setup runs again, with a new overlay layout in
                        // place of this one. This only happens while a banner view reference exists.
                        new Handler().postDelayed(() -> {
                            if (mBannerView != null) {
                                showBannerAD();
                            }
                        }, 20000L);


                    }

                    @Override
                    public void onBannerClicked(ATAdInfo atAdInfo) {
                        Log.e("Banner onBannerClicked","");
                        // A click takes the banner off screen but leaves the overlay attached and
                        // schedules no new banner.
                        mBannerContainer.removeView(mBannerView);
                    }

                    @Override
                    public void onBannerShow(ATAdInfo atAdInfo) {
                        Log.e("Banner onBannerShow","");
                        mBannerView.setVisibility(View.VISIBLE);
                        mBannerViewGroup.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onBannerClose(ATAdInfo atAdInfo) {
                        Log.e("Banner onBannerClose","");
                        ((ViewGroup)mBannerViewGroup.getParent()).removeView(mBannerViewGroup);
                        mBannerContainer.removeView(mBannerView);
                        new Handler().postDelayed(() -> {
                            if (mBannerView != null) {
                                showBannerAD();
                            }
                        }, 20000L);

                    }

                    @Override
                    public void onBannerAutoRefreshed(ATAdInfo atAdInfo) {
                        Log.e("Banner AutoRefreshed","");
                    }

                    @Override
                    public void onBannerAutoRefreshFail(AdError adError) {
                        Log.e("Banner AutoRefreshFail","");
                    }
                });
                // Loading starts only after the listener is set, so the load's callbacks reach it.
                mBannerView.loadAd();
            }
        });

    }

}
