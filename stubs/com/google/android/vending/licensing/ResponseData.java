/* Stand-in for Google's licensing library (LVL): a licence server's answer, with its extras decoded. */
package com.google.android.vending.licensing;

import java.util.Map;

public class ResponseData {
    public int responseCode;
    public int nonce;
    public String packageName;
    public String versionCode;
    public String userId;
    public long timestamp;
    /** The raw extras, an URL query such as "VT=...&LU=..." */
    public String extra;
    public Map<String, String> decodedExtra;

    @Override
    public String toString() {
        return responseCode + "|" + nonce + "|" + packageName + "|" + versionCode + "|" + userId + "|" + timestamp + "|" + extra;
    }
}
