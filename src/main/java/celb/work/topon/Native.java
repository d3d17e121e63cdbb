/*
 * Shows a TopOn native ad in a modal dialog. init sizes the ad from the screen, registers the
 * network listener, passes the size as local extras and requests the first ad; show and isReady
 * call init lazily while atNatives is null. show takes the cached ad, releases the one it
 * replaces, attaches event and close listeners, renders it into the shared ATNativeAdView and puts
 * that view in a new non-cancelable Dialog. Each impression requests the next ad, and a finished
 * video reports the shared rewardParam2 to GameApi.
 */
package celb.work.topon;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import celb.utils.DensityUtil;
import celb.utils.LogEvent;
import celb.work.ADType;
import celb.work.Adpos.AdTypeImpl;
import celb.work.SKUPlayerAcitvity;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.nativead.api.ATNative;
import com.anythink.nativead.api.ATNativeAdView;
import com.anythink.nativead.api.ATNativeDislikeListener;
import com.anythink.nativead.api.ATNativeEventListener;
import com.anythink.nativead.api.ATNativeNetworkListener;
import com.anythink.nativead.api.NativeAd;
import com.blankj.utilcode.util.ScreenUtils;
import com.lanvadex.impl.NativeDemoRender;
import com.yyxx.buin.activity.MyMainActivity;
import com.yyxx.crglib.core.ComAlertDialog;
import com.yyxx.crglib.core.ResourceUtil;

import gamelib.GameApi;

import java.util.HashMap;
import java.util.Map;

public class Native extends AdTypeImpl {

    /**
     * One view reused across shows; show detaches it from its previous parent before giving it to
     * a new dialog.
     */
    ATNativeAdView anyThinkNativeAdView;
    NativeDemoRender anyThinkRender;
    ATNative atNatives;
    /**
     * The ad currently shown, kept so the next show can destroy it.
     */
    NativeAd mNativeAd ;
    float widthRatio = 0.66f;
    /**
     * Set in init: 0.66 in landscape, 0.4 in portrait; show reuses the value from the last init.
     */
    float heightRatio = 0.66f;

    /**
     * The dialog currently on screen, dismissed by the close controls and replaced on each show.
     */
    Dialog mAdDialog;
    private static ComAlertDialog mDialog;

    @Override
    public ADType getADType() {
        return ADType.Native;
    }

    public Native(SKUPlayerAcitvity activity) {
        super(activity);
    }

    @Override
    public void init() {
        Activity activity = MyMainActivity.sInstance;
        if (activity == null) {
            return;
        }

        heightRatio = ScreenUtils.isLandscape()?0.66f:0.4f;
        anyThinkRender = new NativeDemoRender(activity);
        int adGap = DensityUtil.dip2px(activity, 10);
        DensityUtil.dip2px(activity, 340);
        // Example: 1080x2340 px portrait at density 3 gives a 30 px gap; width 1080 x 0.66 = 712
        // minus 30 is 682, height 2340 x 0.4 = 936 minus 30 is 906.
        int width =(int)(activity.getResources().getDisplayMetrics().widthPixels * widthRatio) - adGap;
        int height =(int)(activity.getResources().getDisplayMetrics().heightPixels * heightRatio) -adGap;
        atNatives = new ATNative(activity, Topon_Constans.NATIVE_ID, new ATNativeNetworkListener() {
            @Override
            public void onNativeAdLoaded() {
                Log.i(TAG, "onNativeAdLoaded");
                LogEvent.log("TOPON","onNativeAdLoaded");
            }

            @Override
            public void onNativeAdLoadFail(AdError adError) {
                Log.i(TAG, "onNativeAdLoadFail, " + adError.printStackTrace());
                LogEvent.log("TOPON","onNativeAdLoadFail");

            }
        });
        Map<String, Object> localMap = new HashMap<>();
        localMap.put("key_width", width);
        localMap.put("key_height", height);
        // The size goes in as key_width and key_height before the request so the ad is fetched for
        // these dimensions.
        atNatives.setLocalExtra(localMap);
        if(anyThinkNativeAdView== null)
            anyThinkNativeAdView = new ATNativeAdView(activity);
        atNatives.makeAdRequest();
    }

    @Override
    public void show(String source, String param2) {
        // A first show only initializes and requests; nothing is displayed until a later call
        // finds a loaded ad.
        if(atNatives==null) {
            init();
            return;
        }
        LogEvent.log("TOPON","NativeCallShow");
        NativeAd mNativeAd = atNatives.getNativeAd();
        // With no cached ad it requests one and returns, so the caller must call show again.
        if(mNativeAd==null){
            atNatives.makeAdRequest();
            return;
        }
        if(mNativeAd!=null && this.mNativeAd!=null){
            // Releases the previously shown ad before the new one takes over this.mNativeAd.
            this.mNativeAd.destory();
        }
        mNativeAd.setNativeEventListener(new ATNativeEventListener() {
            @Override
            public void onAdImpressed(ATNativeAdView view, ATAdInfo entity) {
                Log.i(TAG, "native ad onAdImpressed:\n" + entity.toString());
                LogEvent.log("TOPON","onNativeAdImpressed");
                // Requesting on impression keeps the next ad in flight while this one is on
                // screen.
                atNatives.makeAdRequest();
            }

            @Override
            public void onAdClicked(ATNativeAdView view, ATAdInfo entity) {
                Log.i(TAG, "native ad onAdClicked:\n" + entity.toString());
                LogEvent.log("TOPON","onNativeAdClicked");
            }

            @Override
            public void onAdVideoStart(ATNativeAdView view) {
                Log.i(TAG, "native ad oNativenAdVideoStart");
                LogEvent.log("TOPON","onAdVideoStart");
            }

            @Override
            public void onAdVideoEnd(ATNativeAdView view) {
                Log.i(TAG, "native ad onNativeAdVideoEnd");
                LogEvent.log("TOPON","onAdVideoEnd");
                // The reward is reported only when the video finishes; the static field is cleared
                // so it is not reported twice.
                GameApi.onRewardAdsSuccess(Native.rewardParam2);
                Native.rewardParam2 = "";
            }

            @Override
            public void onAdVideoProgress(ATNativeAdView view, int progress) {
                Log.i(TAG, "native ad onAdVideoProgress:" + progress);
            }
        });

        this.mNativeAd = mNativeAd;

        mNativeAd.setDislikeCallbackListener(new ATNativeDislikeListener() {
            @Override
            public void onAdCloseButtonClick(ATNativeAdView view, ATAdInfo entity) {
                Log.i(TAG, "native ad onAdCloseButtonClick");

                if (view.getParent() != null) {
                    ((ViewGroup)view.getParent()).removeView(view);
                }
                if(mAdDialog!=null){
                    mAdDialog.dismiss();
                }
            }
        });
        try {
            // If rendering throws, show returns before the dialog is touched, and any dialog
            // already open stays up.
            mNativeAd.renderAdView(anyThinkNativeAdView, anyThinkRender);
        }catch (Exception e){
            Log.e(TAG, "native ad render failed", e);
            return;
        }

        anyThinkNativeAdView.setVisibility(View.VISIBLE);
        // Registers the render's click view for ad clicks; the close area below is handled
        // separately.
        mNativeAd.prepare(anyThinkNativeAdView, anyThinkRender.getClickView(),null);

        anyThinkRender.closeArea.setClickable(true);
        anyThinkRender.closeArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mAdDialog!=null){
                    mAdDialog.dismiss();
                }

            }
        });
        // Returning true consumes the touch, so the dialog closes on the first touch event, not
        // only on a full click.
        anyThinkRender.closeArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(mAdDialog!=null){
                    mAdDialog.dismiss();
                }

                return true;
            }
        });

        DensityUtil.dip2px(MyMainActivity.sInstance, 10);
        DensityUtil.dip2px(MyMainActivity.sInstance, 340);
        // The dialog uses the ratios without the 10 dp gap: 712x936 px in the example above.
        int width =(int)(MyMainActivity.sInstance.getResources().getDisplayMetrics().widthPixels * widthRatio) ;
        int height =(int)(MyMainActivity.sInstance.getResources().getDisplayMetrics().heightPixels * heightRatio);
        // A view can have only one parent, so it is detached from the old dialog before
        // setContentView reuses it.
        if (anyThinkNativeAdView.getParent() != null) {
            ((ViewGroup)anyThinkNativeAdView.getParent()).removeView(anyThinkNativeAdView);
        }
        if (mAdDialog != null) {
            mAdDialog.dismiss();
        }
        mAdDialog = new Dialog(MyMainActivity.sInstance, ResourceUtil.getStyleId(MyMainActivity.sInstance, "mosads_native_insert_dialog"));
        // Non-cancelable: back and outside taps do not close it; only the close area or the SDK
        // close button dismisses it.
        mAdDialog.setCancelable(false);
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(width, height);
        mAdDialog.setContentView(anyThinkNativeAdView, param);

        mAdDialog.show();

    }

    @Override
    public boolean isReady() {
        // Returns true once initialized, even with no ad loaded yet; show then only requests one.
        if(atNatives==null){
            init();
            return false;
        }
        return true;
    }

    @Override
    public void hidden() {

    }


}
