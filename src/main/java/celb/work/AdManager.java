package celb.work;

import celb.utils.MLog;

/**
 * Holds the ad network's implementation and hands each call to the AdTypeImpl registered for its
 * type. Interstitials are throttled: after one is asked for, showing again waits until
 * setInterstitialShowAgain(true).
 */
public class AdManager {
    private static final String TAG = "AdManager";
    private static AdManager sInstance;
    private SKUImpl mSku;
    private boolean interstitialADShown = false;
    private boolean interstitialShowAgain = true;

    public static synchronized AdManager instance() {
        if (sInstance == null) {
            sInstance = new AdManager();
        }
        return sInstance;
    }

    /** Takes the network's implementation and starts each of its ad types. */
    public void init(SKUImpl sku) {
        mSku = sku;
        interstitialShowAgain = true;
        MLog.info(TAG, "init " + sku.name);
        for (Adpos.AdTypeImpl impl : sku.registeredAdImpl.values()) {
            impl.init();
        }
    }

    private Adpos.AdTypeImpl impl(ADType type) {
        return mSku == null ? null : mSku.registeredAdImpl.get(type);
    }

    public boolean isReady(ADType type) {
        Adpos.AdTypeImpl impl = impl(type);
        return impl != null && impl.isReady();
    }

    public void show(ADType type, String source, String param2) {
        Adpos.AdTypeImpl impl = impl(type);
        if (impl == null) {
            MLog.info(TAG, "no ad registered for " + type);
            return;
        }
        Adpos.AdTypeImpl.rewardParam2 = param2;
        impl.show(source, param2);
    }

    public void hide(ADType type) {
        Adpos.AdTypeImpl impl = impl(type);
        if (impl != null) {
            impl.hidden();
        }
    }

    public boolean isInterstitialADShown() {
        return interstitialADShown;
    }

    public boolean isInterstitialShowAgain() {
        return interstitialShowAgain;
    }

    public void setInterstitialShowAgain(boolean showAgain) {
        interstitialShowAgain = showAgain;
    }
}
