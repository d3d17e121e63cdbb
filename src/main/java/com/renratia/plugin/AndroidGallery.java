/*
 * Copies an image file into the public Pictures directory, optionally inside a folder named after
 * the app, under a name built from the album name and the current time. It then broadcasts a
 * media-scanner request so the copy shows up in gallery apps. Errors during the copy are logged
 * rather than thrown, and both streams are closed in the finally block.
 */
package com.renratia.plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.renratia.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AndroidGallery {
	
	private static final String TAG = "AndroidGallery";
	
	/**
	 * Times are formatted to the second, so two saves with the same album name within one second
	 * produce the same destination name.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

	public static void SavePhoto(Activity activity, String file, String albumName, String appName) {
	    
		Logging.log(TAG, String.format("SavePhoto(%s, %s, %s, %s) called.",
				activity.getClass().getSimpleName(),
				file,
				albumName,
				(appName != null) ? appName : "null"));

	    File albumParent = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File sourceFile = new File(file);
		if (appName != null) {
			albumParent = new File(albumParent, appName);
		}
	    
	    String now = dateFormat.format(new Date());
	    
	    // An album named "Drawings" yields a file like "Drawings <timestamp>.png" inside
	    // albumParent.
	    File destinationFile = new File(albumParent, albumName + " " + now + ".png");

	    if (!albumParent.exists()) {
	    	// A failed mkdirs is only logged; the copy below still runs, and opening the output
	    	// then throws an IOException that is caught and logged.
	    	if (!albumParent.mkdirs()) {
	    		Logging.logWarning(TAG, "Failed to create album folder");
	    	}
	    }

	    Logging.log(TAG, String.format("Copying file: %s to: %s", file, destinationFile.getAbsolutePath()));
	    
	    FileInputStream inputStream = null;
	    FileOutputStream outputStream = null;

	    try {

	      inputStream = new FileInputStream(sourceFile);
	      outputStream = new FileOutputStream(destinationFile);
	      // Copies in 1 KB chunks, writing only the count actually read so the final partial chunk
	      // adds no extra bytes.
	      byte[] buffer = new byte[1024];
	      int read;
	      while ((read = inputStream.read(buffer)) != -1) {
	    	  outputStream.write(buffer, 0, read);
	      }
	      outputStream.flush();

	      // Tell the media scanner about the new file so that it is
	      // immediately available to the user.
	      Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	      Uri contentUri = Uri.fromFile(destinationFile);
	      mediaScanIntent.setData(contentUri);
	      activity.getApplicationContext().sendBroadcast(mediaScanIntent);
	    } catch (IOException e) {
	    	Logging.logError(TAG, "Exception while saving image to album", e);
	    } finally {
	    	// Each stream is closed in its own try so a failure closing the input does not stop
	    	// the output from being closed.
	    	if (inputStream != null) {
	    		try {
	    			inputStream.close();
	    		} catch (IOException e) {
	    			// Safe to ignore
	    		}
	    	}
	        if (outputStream != null) {
	        	try {
	        		outputStream.close();
	        	} catch (IOException e) {
	        		// Safe to ignore
	        	}
	        }
	    }	    
	}
}
