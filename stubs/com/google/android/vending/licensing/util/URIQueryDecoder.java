/* Stand-in for Google's licensing library (LVL): decodes an URI's query into a map. */
package com.google.android.vending.licensing.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Map;

public class URIQueryDecoder {
    public static void DecodeQuery(URI encodedURI, Map<String, String> results) {
        String query = encodedURI.getRawQuery();
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            // A name without "=" maps to "" here, not null as in the library.
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                results.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
