/*
 * Copies files and whole folders from the app's bundled assets into its internal files directory,
 * using the current Unity activity as context. Both public entry points call copyAssets, which
 * probes each path to tell a folder from a file, recurses into folders, and hands each file to
 * copySingleAsset. copySingleAsset picks the target path and deletes any existing copy, then
 * copyFile creates parent folders and streams the bytes. Any failure lower down becomes a
 * RuntimeException, which the entry points turn into a false result.
 */
package com.renratia.utils;

import android.app.Activity;

import com.renratia.Logging;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileManager {
	private static final String TAG = FileManager.class.getSimpleName();

	/** Copy an asset in this application's assets to internal storage. The requested destination is only logged.
	 * @param assetPath path to the asset in the application folder
	 * @param destinationPath requested destination path, only logged
	 * @return success
	 */
	public static Boolean copyAssetToDestination(String assetPath, String destinationPath) {
        // True whenever copyAssets returns without throwing; a failed listing or file copy
        // throws.
        Boolean copyStatus = false;
        Logging.log(TAG, String.format("copyAssetToDestination(%s, %s)", assetPath, destinationPath));
        try {
        	// The asset manager and files directory come from UnityPlayer.currentActivity, so a
        	// Unity activity must exist before this is called.
        	copyAssets(assetPath, UnityPlayer.currentActivity);
            copyStatus = true;
        } catch (Exception e) {
            Logging.log(TAG, "Exception while copying assets.");
        }
		
		return copyStatus;
	}

	/** Copy an asset in this application's assets to internal storage. This version doesn't allow you to specify a destination. 
	 * @param assetPath Asset to copy
	 * @return success
	 */
	public static Boolean copyAssetToInternalStorage(String assetPath) {
		// Returns true only if the whole asset tree was copied without an exception reaching this
		// level.
		Boolean copyStatus = false;
        Logging.log(TAG, String.format("copyAssetToInternalStorage(%s)", assetPath));
        try {
        	copyAssets(assetPath, UnityPlayer.currentActivity);
            copyStatus = true;
        } catch (Exception e) {
            Logging.log(TAG, "Exception while copying assets.");
        }		
		return copyStatus;
	}
	
    private static void copyAssets(String assetName, Activity context){
    	// A null destination makes copySingleAsset place each file under getFilesDir() at the
    	// asset's relative path.
    	copyAssets(assetName, context, null);
    }

    private static void copyAssets(String assetName, Activity context, String destinationFolder) {
        Logging.log(TAG, String.format("copyAssets(%s, activity, %s)", assetName, destinationFolder == null ? "null" : destinationFolder));
        // Asset paths are relative to the assets root, so one leading and one trailing separator
        // are removed: "/sounds/" becomes "sounds".
        if (assetName.startsWith(File.separator)) {
            assetName = assetName.substring(1);
        }

        if (assetName.endsWith(File.separator)) {
            assetName = assetName.substring(0, assetName.lastIndexOf(File.separator));
        }

        Logging.log(TAG, String.format("copyAssets() -> Asset relative path set to: %s", assetName));

        // isDirectory returns true for any path that cannot be opened as a file, so a name absent
        // from the assets also takes this branch.
        if (isDirectory(assetName, context)) {
            // Given a relative asset path, this only creates folders whose built-up path contains
            // the package name; copyFile later makes the real parent folders of each target.
            createDirectoryTree(assetName, context);
            try {
                String[] files = context.getAssets().list(assetName);
                for (String fileName : files) {
                    // list returns bare child names, so the parent path is prefixed before
                    // recursing: "sounds" with child "hit.wav" recurses on "sounds/hit.wav".
                    String fileToCopy = assetName + File.separator + fileName;
                    Logging.log(TAG, String.format("copyAssets() -> copying asset at %s", fileToCopy));
                    copyAssets(fileToCopy, context, destinationFolder);
                }
            } catch (Exception e) {
                Logging.log(TAG, "Something just happened.");
                // Rethrowing unwinds the whole recursion, so one failing file stops the remaining
                // siblings and the public entry point returns false.
                throw new RuntimeException(e);
            }
        } else if (!copySingleAsset(assetName, true, context, destinationFolder)) {
        	throw new RuntimeException("Failed to copy " + assetName);
        }

    }
    
    private static Boolean copyFile(String assetFileName, String destinationPath, Activity context) {
    	// Parent folders are made first because FileOutputStream throws an IOException when the
    	// parent directory is missing.
    	createDirectoryTree(destinationPath, context);
    	Logging.log(TAG, String.format("FileManager.copyFile(%s, %s, %s)", assetFileName, destinationPath, context.getClass().getName()));
        InputStream in = null;
        OutputStream out = null;
        Boolean result = false;
        try {
            in = context.getAssets().open(assetFileName);
            out = new FileOutputStream(new File(destinationPath));

            // Copies in 1 KB chunks; read returns how many bytes it filled, so only that many are
            // written and a short last chunk is not padded.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            // Only an IOException produces false; other exceptions propagate, though the finally
            // block still closes both streams.
            result = true;
        } catch (IOException e) {
            Logging.logError(TAG, "Exception while copying file", e);
            result = false;
        } finally {
            // We do in the finally block for safety
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                   // Not much to do...with this
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // Not much to do with this 
                	
                }
            }
        }

        return result;
    }

    private static boolean copySingleAsset(String filename, Boolean overwrite, Activity context, String directory) {

        String internalFilePath = context.getFilesDir().getAbsolutePath();
        String filenameWithLeadingSlash = filename;
        if (!filename.startsWith(File.separator)) {
        	filenameWithLeadingSlash = File.separator + filename;
        }

    	// If no destinationFolder was passed in, we will copy the file to the App
    	// internal storage (In this case: Filename)
        if (directory == null) {
            // With no destination, the target is the files directory plus the asset path, so
            // "sounds/hit.wav" becomes "<filesDir>/sounds/hit.wav"; a non-null value is used as
            // the full target file path.
            directory = internalFilePath + filenameWithLeadingSlash; 
        }

        Logging.log(TAG, "copySingleAssets. destFolder: " + directory + ", fileName: " + filenameWithLeadingSlash + ", destFolder: " + directory); 

        // If file does not exist, or overwrite is allowed. 
        File file = new File(context.getFilesDir(), filename);
        
        // The existence check always looks at getFilesDir() plus the relative asset name, whatever
        // directory was given.
        if (file.exists()) {
            if (overwrite) {
                file.delete();
            } else {
            	Logging.log(TAG, "File already exists, returning true");
                return true;
            }
        }

        // A false result here becomes a RuntimeException in copyAssets.
        Boolean returnVal = copyFile(filename, directory, context);

        if (returnVal == false) {
            Logging.log(TAG, "Failed to copy file from internal storage. Return null.");
        }

        return returnVal;
    }
    
    private static void createDirectoryTree(String file, Activity context) {
    	int endIndex = 0;
    	
    	// The part after the last separator is taken as a file name and dropped; with no
    	// separator, or only a leading one, the whole string is kept as a folder path.
    	if (file.lastIndexOf(File.separator) > 0)
    		endIndex = file.lastIndexOf(File.separator);
    	else
    		endIndex = file.length();
    	
    	file = file.substring(0, endIndex);
    	
    	// An absolute path splits with an empty first segment, so the rebuilt path starts with
    	// "//", which File normalizes to a single separator.
    	String[] folders = file.split(File.separator);
    	
    	String filePath = "";
    	for (String folderName : folders) {
    		filePath = filePath + File.separator + folderName;
    		// Only segments at or below the first one containing the package name are touched: for
    		// ".../com.example.app/files/sounds/hit.wav" these are "com.example.app", "files" and
    		// "sounds". mkdir makes one level at a time, which works because parents are visited
    		// first.
    		if (filePath.contains(context.getPackageName())) {
    			File directoryObject = new File(filePath);
    			if (!(folderName.trim().length() > 0) || directoryObject.exists())
    				Logging.log(TAG, directoryObject.getAbsolutePath() + " already exists.");
    			else {
    				Logging.log(TAG, directoryObject.getAbsolutePath() + " didnt exist. Creating it...");
    				directoryObject.mkdir();
    			}
    			
    		}

    	}
    }
    
	/**
	 * An asset is probed by opening it: a successful open means a file, so result becomes false,
	 * while any exception leaves it true.
	 */
	private static Boolean isDirectory(String fileName, Activity context) {
        Boolean result = true;
        try {
            InputStream input = context.getResources().getAssets().open(fileName);
            try {
                input.close();
            } catch (Exception e) {
                // not much to do...
            }
            result = false;
        } catch (Exception e) {
        	// Directories cannot be opened as assets
        }
        
        return result;
    }  
}
