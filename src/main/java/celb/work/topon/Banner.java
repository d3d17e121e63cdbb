/*
 * Shows a TopOn banner inside MyMainActivity.banner_layout. Each show call empties that layout,
 * builds a fresh ATBannerView sized from the current screen width, adds it, attaches a listener
 * and only then starts the load, so every load callback is delivered. hidden empties the same
 * layout. init does nothing and isReady always answers true, so the banner is never gated on a
 * preloaded ad.
 */
package celb.work.topon;

import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import celb.utils.DensityUtil;
import celb.utils.LogEvent;
import celb.work.ADType;
import celb.work.Adpos.AdTypeImpl;
import celb.work.SKUPlayerAcitvity;

import com.anythink.banner.api.ATBannerListener;
import com.anythink.banner.api.ATBannerView;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.yyxx.buin.activity.MyMainActivity;

public class Banner extends AdTypeImpl {
    /**
     * Replaced on every show; the close callback reads the latest instance.
     */
    ATBannerView mBannerView;
    public Banner(SKUPlayerAcitvity activity) {
        super(activity);

    }

    @Override
    public ADType getADType() {
        return ADType.Banner;
    }

    @Override
    public void init() {

    }

    @Override
    public boolean isReady() {
        // Always true, so callers go straight to show, which loads on demand.
        return true;
    }

    @Override
    public void show(String src, String i2) {
        // Clearing first keeps repeated show calls from stacking banners in the layout.
        if(MyMainActivity.banner_layout!=null)
            MyMainActivity.banner_layout.removeAllViews();
        LogEvent.log("TOPON_BannerCallShow");
        mBannerView = new ATBannerView(MyMainActivity.sInstance);
        // Landscape widths reserve 340 dp; portrait uses the full width. Example: landscape 800 dp
        // gives 460 dp.
        int widthDp =  DensityUtil.getScreenWidthDp(ActivityUtils.getTopActivity()) -340;
        if(ScreenUtils.isPortrait()){
            widthDp =  DensityUtil.getScreenWidthDp(ActivityUtils.getTopActivity());
        }
        // A 60:9 strip, so height is 15% of width: 460 dp wide gives 69 dp, 360 dp gives 54 dp.
        int heightDp = widthDp * 9 / 60;
        mBannerView.setLayoutParams(new FrameLayout.LayoutParams(dip2px(widthDp), dip2px(heightDp)));
        mBannerView.setPlacementId(Topon_Constans.BANNER_ID);
        MyMainActivity.banner_layout.addView(mBannerView);
        mBannerView.setBannerAdListener(new ATBannerListener() {
            @Override
            public void onBannerLoaded() {
                Log.i("BannerAdActivity", "onBannerLoaded");
                LogEvent.log("TOPON_onBannerLoaded");
            }

            @Override
            public void onBannerFailed(AdError adError) {
                Log.i("BannerAdActivity", "onBannerFailed："+adError.printStackTrace());
                LogEvent.log("TOPON_onBannerFailed");
            }

            @Override
            public void onBannerClicked(ATAdInfo entity) {
                Log.i("BannerAdActivity", "onBannerClicked:" + entity.toString());
                LogEvent.log("TOPON_onBannerClicked");
            }

            @Override
            public void onBannerShow(ATAdInfo entity) {
                Log.i("BannerAdActivity", "onBannerShow:" + entity.toString());
                LogEvent.log("TOPON_onBannerShow");
            }

            @Override
            public void onBannerClose(ATAdInfo entity) {
                Log.i("BannerAdActivity", "onBannerClose:" + entity.toString());
                // The view is detached only when it still has a parent, so a close after hidden
                // has already cleared the layout does nothing.
                if (mBannerView != null && mBannerView.getParent() != null) {
                    ((ViewGroup)mBannerView.getParent()).removeView(mBannerView);
                }
                LogEvent.log("TOPON_onBannerClose");

            }

            @Override
            public void onBannerAutoRefreshed(ATAdInfo entity) {
                Log.i("BannerAdActivity", "onBannerAutoRefreshed:" + entity.toString());
            }

            @Override
            public void onBannerAutoRefreshFail(AdError adError) {
                Log.i("BannerAdActivity", "onBannerAutoRefreshFail");
            }
        });
        mBannerView.loadAd();
    }

    @Override
    public void hidden() {
        if(MyMainActivity.banner_layout!=null)
            MyMainActivity.banner_layout.removeAllViews();
    }
    /**
     * Rounds to the nearest pixel using the main activity's density: 54 dp at density 2.75 is
     * 148.5 plus 0.5, which becomes 149.
     */
    public int dip2px(float dpValue) {
        float scale = MyMainActivity.sInstance.getResources().getDisplayMetrics().density;
        return (int)(dpValue * scale + 0.5F);
    }
}
