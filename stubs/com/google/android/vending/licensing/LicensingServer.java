/*
 * Stand-in for Google Play's licence server, which can't be had here. It refuses every check:
 * each answer is NOT_LICENSED, with no extras.
 */
package com.google.android.vending.licensing;

import java.util.HashMap;

public final class LicensingServer {
    private LicensingServer() {
    }

    public static ResponseData check(String packageName, String versionCode, int nonce) {
        ResponseData data = new ResponseData();
        data.responseCode = Policy.NOT_LICENSED;
        data.nonce = nonce;
        data.packageName = packageName;
        data.versionCode = versionCode;
        data.userId = "";
        data.timestamp = System.currentTimeMillis();
        data.extra = "";
        data.decodedExtra = new HashMap<>();
        return data;
    }
}
