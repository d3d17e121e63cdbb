/* Stand-in for Google's APK expansion downloader library: a proxy to the download service. */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public class DownloaderServiceMarshaller {
    public static IDownloaderService CreateProxy(Messenger serviceMessenger) {
        return clientMessenger -> android.util.Log.i("DownloaderService", "client updated");
    }
}
