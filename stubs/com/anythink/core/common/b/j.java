/* Stand-in for the AnyThink ad SDK (not served): the SDK's runtime: the application, its id, and the main thread. */
package com.anythink.core.common.b;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.blankj.utilcode.util.Utils;

public class j {
    private static final j INSTANCE = new j();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static j a() {
        return INSTANCE;
    }

    public Context e() {
        return Utils.getApp();
    }

    public String p() {
        return Utils.getApp().getPackageName();
    }

    public void a(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            main.post(r);
        }
    }
}
