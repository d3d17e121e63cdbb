/*
 * Stand-in for Google's APK expansion downloader library: the download service. It asks the licence
 * server for the expansion files' URLs with the service's Policy; the server (the refusing
 * LicensingServer stand-in) gives none, so the download ends unlicensed.
 */
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.vending.licensing.LicensingServer;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ResponseData;

public abstract class DownloaderService extends Service {
    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    /** The policy that reads the licence server's answer (expansion URLs, names, sizes). */
    public abstract Policy getPolicy(Context context);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Runs the download for the client: the licence check first, then the files it names. */
    void download(Context context, IDownloaderClient client) {
        client.onDownloadStateChanged(IDownloaderClient.STATE_FETCHING_URL);
        ResponseData data = LicensingServer.check(context.getPackageName(), "", 0);
        Policy policy = getPolicy(context);
        policy.processServerResponse(data.responseCode, data);
        if (data.responseCode != Policy.LICENSED) {
            client.onDownloadStateChanged(IDownloaderClient.STATE_FAILED_UNLICENSED);
        } else {
            client.onDownloadStateChanged(IDownloaderClient.STATE_FAILED_FETCHING_URL);
        }
    }
}
