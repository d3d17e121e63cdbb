/*
 * Names this ad backend "TT" with master type M4399, and maps each of four ad types to its handler
 * built on the shared activity.
 */
package celb.work.topon;

import celb.work.ADMasterType;
import celb.work.ADType;
import celb.work.SKUImpl;

public class SKUToponImpl extends SKUImpl {
    public SKUToponImpl() {
        name = "TT";
        adMasterType = ADMasterType.M4399;
        registeredAdImpl.put(ADType.Banner, new Banner(mAct));
        // The Inline type maps to the Interstitial handler.
        registeredAdImpl.put(ADType.Inline, new Interstitial(mAct));
        registeredAdImpl.put(ADType.Native, new Native(mAct));
        registeredAdImpl.put(ADType.RewardedVideo, new RewardVideo(mAct));
    }
    private void initSDK() {
    }
}
