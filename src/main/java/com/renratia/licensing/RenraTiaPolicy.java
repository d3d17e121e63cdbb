package com.renratia.licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.vending.licensing.Obfuscator;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.PreferenceObfuscator;
import com.google.android.vending.licensing.ResponseData;
import com.google.android.vending.licensing.util.URIQueryDecoder;
import com.renratia.Logging;
import com.renratia.TocaConfiguration;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class RenraTiaPolicy implements Policy {

	private static final String TAG = "RenraTiaPolicy";

	private static final int MAX_RETRY_COUNT = 2;
	private static final int MAX_UNLICENSED_PLAYS = 3;
	private static final int NUM_DAYS_CACHE_TIMESTAMP = 30;
	private static final long MILLIS_PER_MINUTE = 60 * 1000;
	private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

	// Constants used to verify the cached store licence is not more than 30 days ahead.
	private static final long NUMBER_OF_DAYS = 30;
	private static final long SECONDS_IN_A_DAY = 60 * 60 * 24;
	private static final long THIRTY_DAYS_MILLIS = NUMBER_OF_DAYS * SECONDS_IN_A_DAY * 1000;

	private static final String PREFS_FILE = "com.renratia.licensing.RenraTiaPolicy";
	private static final String PREF_LAST_RESPONSE = "lastResponse";
	private static final String PREF_VALIDITY_TIMESTAMP = "validityTimestamp";
	private static final String PREF_NUMBER_UNLICENSED_PLAYS = "numberUnlicensedPlays";
	private static final String PREF_LICENSING_URL = "licensingUrl";
	private static final String DEFAULT_VALIDITY_TIMESTAMP = "0";
	private static final String DEFAULT_NUMBER_UNLICENSED_PLAYS = "0";

	private long mLastResponseTime = 0;
	private PreferenceObfuscator mPreferences;
	private int mLastResponse;
	private long mValidityTimestamp;
	private int mNumberUnlicensedPlays;
	private int mRetryCount = 0;

	public RenraTiaPolicy(Context context, Obfuscator obfuscator) {
		// Import old values
		SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		mPreferences = new PreferenceObfuscator(sp, obfuscator);
		mLastResponse = Integer.parseInt(mPreferences.getString(PREF_LAST_RESPONSE,
				Integer.toString(Policy.RETRY)));

		mValidityTimestamp = Long.parseLong(mPreferences.getString(PREF_VALIDITY_TIMESTAMP,
				DEFAULT_VALIDITY_TIMESTAMP));

		mNumberUnlicensedPlays = Integer.parseInt(mPreferences.getString(
				PREF_NUMBER_UNLICENSED_PLAYS, DEFAULT_NUMBER_UNLICENSED_PLAYS));
	}

	private Map<String, String> decodeExtras(String extras) {
		Map<String, String> results = new HashMap<String, String>();
		try {
			URI rawExtras = new URI("?" + extras);
			URIQueryDecoder.DecodeQuery(rawExtras, results);
		} catch (URISyntaxException e) {
			Log.w(TAG, "Invalid syntax error while decoding extras data from server.");
		}
		return results;
	}

	private void setLicensingUrl(String url) {
		mPreferences.putString(PREF_LICENSING_URL, url);
	}

	private void setNumberUnlicensedPlays(int numberUnlicensedPlays, boolean commit) {
		mNumberUnlicensedPlays = numberUnlicensedPlays;
		mPreferences.putString(PREF_NUMBER_UNLICENSED_PLAYS, Integer.toString(mNumberUnlicensedPlays));
		if(commit)
			mPreferences.commit();
	}

	/**
	 * Set the validity date for the app from now
	 * @param numberOfDays the number of days from now the app stays valid
	 */
	private void setValidityTimestamp(int numberOfDays) {
		Long validityTimestamp = System.currentTimeMillis() + (numberOfDays * MILLIS_PER_DAY);
		mValidityTimestamp = validityTimestamp;
		mPreferences.putString(PREF_VALIDITY_TIMESTAMP, validityTimestamp.toString());
	}


	/**
	 * Set the validity date for the app
	 * @param timestamp the absolute timestamp, in milliseconds, until which the app stays valid
	 */
	private void setValidityTimestamp(long timestamp) {
		Long validityTimestamp = timestamp;
		mValidityTimestamp = validityTimestamp;
		mPreferences.putString(PREF_VALIDITY_TIMESTAMP, validityTimestamp.toString());
	}

	/**
	 * Set the timestamp for when the current licence expires.
	 * @param timestamp the timestamp for the cached licence to expire
	 */
	private void setValidityTimestamp(String timestamp) {
		Long validityTimestamp;
		try {
			validityTimestamp = Long.parseLong(timestamp);
		} catch (NumberFormatException e) {
			// No response or timestamp received, apply timestamp in one minute
			Log.w(TAG, "License validity timestamp (VT) missing, caching for a minute");
			validityTimestamp = System.currentTimeMillis() + MILLIS_PER_MINUTE;
			timestamp = Long.toString(validityTimestamp);
		}

		mValidityTimestamp = validityTimestamp;
		mPreferences.putString(PREF_VALIDITY_TIMESTAMP, timestamp);
	}

	public boolean allowAccess() {
		return true;
	}

	public String getLicensingUrl() {
		return mPreferences != null ? mPreferences.getString(PREF_LICENSING_URL, "") : null;
	}

	public boolean hasReachedMaxUnlicensedPlays() {
		return mNumberUnlicensedPlays >= MAX_UNLICENSED_PLAYS;
	}

	public void processServerResponse(int response, ResponseData rawData) {

		Logging.log(TAG, "processServerResponse(" + response + ", " + (rawData != null ? rawData.toString() : "null") + ")");
		// Remember the latest response
		if (response != mLastResponse) {
			mLastResponse = response;
			mLastResponseTime = System.currentTimeMillis();
			mPreferences.putString(PREF_LAST_RESPONSE, Integer.toString(mLastResponse));
		}
		if (TocaConfiguration.IS_GOOGLE_PLAY_PASS_APP) {
			if (response == Policy.LICENSED) {
				setLicensingUrl(null);
				long validTimeStamp = Long.parseLong((String) rawData.decodedExtra.get("VT"));
				long timeNow = System.currentTimeMillis();
				if ((validTimeStamp - timeNow) > THIRTY_DAYS_MILLIS) {
					//cache the valid timestamp returned from the google servers
					this.setValidityTimestamp(validTimeStamp);
				} else {
					//otherwise keep the licence valid for 30 days from now
					this.setValidityTimestamp(NUM_DAYS_CACHE_TIMESTAMP);
				}
				setNumberUnlicensedPlays( 0, false );
			} else if (response == Policy.NOT_LICENSED) { 
				// Interpret null rawData as "No response from server"
				if( rawData != null ) {
					// If this is an APP generated licence response, grab the licensing url
					setLicensingUrl((String) rawData.decodedExtra.get("LU"));

					// Expire the cached licence
					setValidityTimestamp( DEFAULT_VALIDITY_TIMESTAMP );
				} else {
					// Let the cached licence expire now
					setValidityTimestamp( 0 );
				}
			}
		} else {
			if (response == Policy.LICENSED) { // LICENSED
				Log.d(TAG, rawData.extra);
			}
		}

		// Retry attempts
		if (response == Policy.RETRY) {
			mRetryCount++;
		} else {
			mRetryCount = 0;
		}

		mPreferences.commit();
	}
}
