/* Stand-in for Google's APK expansion zip library: reads entries of expansion zips (java.util.zip); a patch file's entries win. */
package com.google.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    private final List<ZipFile> files = new ArrayList<>();

    public ZipResourceFile(String zipFileName) throws IOException {
        files.add(new ZipFile(zipFileName));
    }

    void addPatchFile(String zipFileName) throws IOException {
        files.add(0, new ZipFile(zipFileName));
    }

    public InputStream getInputStream(String assetPath) throws IOException {
        for (ZipFile file : files) {
            ZipEntry entry = file.getEntry(assetPath);
            if (entry != null) {
                return file.getInputStream(entry);
            }
        }
        return null;
    }
}
