/* Stand-in for Google's licensing library (LVL): the callback of a licence check. */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason, ResponseData data);

    void applicationError(int errorCode);
}
