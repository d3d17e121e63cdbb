/* Stand-in for the AnyThink ad SDK (not served): the app's renderer of a native ad's view. */
package com.anythink.nativead.api;

import android.content.Context;
import android.view.View;

public interface ATNativeAdRenderer {
    View createView(Context context);

    void renderAdView(View view, NativeAd ad);
}
