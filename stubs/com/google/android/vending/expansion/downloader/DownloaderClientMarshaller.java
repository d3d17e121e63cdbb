/*
 * Stand-in for Google's APK expansion downloader library: starts the download service and connects
 * a client to it. The service runs in-process when the client connects.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;
    public static final int DOWNLOAD_REQUIRED = 2;

    /**
     * Always answers LVL_CHECK_REQUIRED and starts no service; the library first checks its
     * download records and the expansion files, and can answer NO_DOWNLOAD_REQUIRED.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
                                                     Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return LVL_CHECK_REQUIRED;
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> downloaderService) {
        return new IStub() {
            private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()));
            private boolean connected = false;

            public Messenger getMessenger() {
                return messenger;
            }

            public void connect(Context c) {
                if (connected) {
                    return;
                }
                connected = true;
                client.onServiceConnected(messenger);
                try {
                    DownloaderService service = (DownloaderService) downloaderService.getDeclaredConstructor().newInstance();
                    service.download(c, client);
                } catch (ReflectiveOperationException e) {
                    client.onDownloadStateChanged(IDownloaderClient.STATE_FAILED);
                }
            }

            public void disconnect(Context c) {
                connected = false;
            }
        };
    }
}
