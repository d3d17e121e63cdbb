/*
 * Implements the licensing Policy by granting access unconditionally and, on a LICENSED response,
 * parsing the server's extras query string into three index-aligned lists of expansion file URLs,
 * names and sizes. processServerResponse decodes the extras through decodeExtras, maps numbered
 * FILE_URL, FILE_NAME and FILE_SIZE keys to zero-based slots, and stores them through setters that
 * grow each Vector as needed. The getters then read those slots back, returning null or -1 for
 * indices past the end. The licensing URL is fixed at construction from the app's package name.
 */
package com.renratia.licensing;

import android.content.Context;
import android.util.Log;

import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ResponseData;
import com.google.android.vending.licensing.util.URIQueryDecoder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class RenraTiaExpansionPolicy implements Policy {

  private static final String TAG = "RenraTiaExpansionPolicy";

  /**
   * Slot indices into the expansion lists: slot 0 is filled from keys numbered 1 and slot 1 from
   * keys numbered 2.
   */
  public static final int MAIN_FILE_URL_INDEX = 0;
  public static final int PATCH_FILE_URL_INDEX = 1;

  /**
   * The three Vectors share indexing, so slot i of each describes the same file; a slot stays null
   * when its key never arrived.
   */
  private Vector<String> mExpansionURLs = new Vector<String>();
  private Vector<String> mExpansionFileNames = new Vector<String>();
  private Vector<Long> mExpansionFileSizes = new Vector<Long>();
  private String licensingUrl = null;
  private boolean hasChecked = false;

  public RenraTiaExpansionPolicy(Context context) {
    licensingUrl = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
  }

  private Map<String, String> decodeExtras(String extras) {
    Map<String, String> results = new HashMap<String, String>();
    try {
      // Prefixing "?" turns the raw extras into a URI query the decoder can split into key/value
      // pairs; on bad syntax the map comes back empty.
      URI rawExtras = new URI("?" + extras);
      URIQueryDecoder.DecodeQuery(rawExtras, results);
    } catch (URISyntaxException e) {
      Log.w(TAG, "Invalid syntax error while decoding extras data from server.");
    }
    return results;
  }

	public boolean allowAccess() {
	  return true;
	}

  public String getExpansionFileName(int index) {
    if (index < mExpansionFileNames.size())
      return mExpansionFileNames.elementAt(index);
    else {
      return null;
    }
  }

  public long getExpansionFileSize(int index) {
    if (index < mExpansionFileSizes.size())
      return mExpansionFileSizes.elementAt(index);
    else
      return -1;
  }

  public String getExpansionURL(int index) {
    if (index < mExpansionURLs.size())
      return mExpansionURLs.elementAt(index);
    else
      return null;
  }

  public int getExpansionURLCount() {
    return mExpansionURLs.size();
  }

  public String getLicensingUrl() {
	  return licensingUrl;
  }

  public boolean hasReachedMaxUnlicensedPlays() {
    return false;
  }

  public void processServerResponse(int response, ResponseData rawData) {
    // Only LICENSED responses change state; any other response leaves the stored lists and
    // hasChecked as they were.
    if (response == Policy.LICENSED) {
      // Decode extras
      Map<String, String> extras = decodeExtras(rawData.extra);

      // Extract expansion URLs, file names and file sizes
      Set<String> keys = extras.keySet();
      Iterator<String> iterator = keys.iterator();
      while (iterator.hasNext()) {
        String key = iterator.next();
        if (key.startsWith("FILE_URL")) {
          // The text after the 8-character prefix is a 1-based number, so FILE_URL2 becomes slot
          // 1, which is PATCH_FILE_URL_INDEX.
          int index = Integer.parseInt(key.substring(8)) - 1;
          String value = extras.get(key);
          setExpansionURL(index, value);
        } else if (key.startsWith("FILE_NAME")) {
          // FILE_NAME and FILE_SIZE are both 9 characters long, hence substring(9); FILE_NAME1
          // maps to slot 0.
          int index = Integer.parseInt(key.substring(9)) - 1;
          String value = extras.get(key);
          setExpansionFileName(index, value);
        } else if (key.startsWith("FILE_SIZE")) {
          int index = Integer.parseInt(key.substring(9)) - 1;
          String value = extras.get(key);

          // A size that does not parse as a long is logged and skipped, leaving that slot
          // unchanged.
          try {
            if(value != null) {
              setExpansionFileSize(index, Long.parseLong(value));
            }
          }
          catch (Exception e) {
            Log.w(TAG, "Failed to set expansion file size for key: " + key + ", value: " + value);
          }
        }
      }
      hasChecked = true;
    }    
  }

  private void setExpansionFileName(int index, String fileName) {
    // setSize pads the Vector with nulls so set() can write slots in any order, e.g. writing index
    // 1 into an empty list grows it to size 2 with slot 0 null.
    if (index >= mExpansionFileNames.size())
      mExpansionFileNames.setSize(index + 1);
    mExpansionFileNames.set(index, fileName);
  }

  private void setExpansionFileSize(int index, long fileSize) {
    if (index >= mExpansionFileSizes.size()) {
      mExpansionFileSizes.setSize(index + 1);
    }
    mExpansionFileSizes.set(index, fileSize);
  }

  private void setExpansionURL(int index, String url) {
    if (index >= mExpansionURLs.size())
      mExpansionURLs.setSize(index + 1);
    mExpansionURLs.set(index, url);
  }

  /**
   * Only clears hasChecked; the stored URLs, names and sizes are kept.
   */
  public void resetPolicy() {
    hasChecked = false;
  }
}
