/*
 * Stand-in for Google's licensing library (LVL): the checker asks the licence server (the refusing
 * LicensingServer), hands the answer to the Policy, then calls allow(reason) or dontAllow(reason, data)
 * on the main thread as the Policy's allowAccess() says.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.security.SecureRandom;

public class LicenseChecker {
    private static final String TAG = "LicenseChecker";

    private final Context mContext;
    private final Policy mPolicy;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final SecureRandom mRandom = new SecureRandom();
    private boolean mDestroyed = false;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        mContext = context;
        mPolicy = policy;
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        String versionCode;
        try {
            versionCode = String.valueOf(mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = "";
        }
        final ResponseData data = LicensingServer.check(mContext.getPackageName(), versionCode, mRandom.nextInt());
        Log.i(TAG, "Licence server answered " + data.responseCode);
        mHandler.post(() -> {
            if (mDestroyed) {
                return;
            }
            mPolicy.processServerResponse(data.responseCode, data);
            if (mPolicy.allowAccess()) {
                callback.allow(data.responseCode);
            } else {
                callback.dontAllow(data.responseCode, data);
            }
        });
    }

    public synchronized void onDestroy() {
        mDestroyed = true;
    }
}
