/*
 * Unpacks a gzip-compressed tar from the app's assets into a folder by stacking buffer, gzip and
 * tar readers over the asset stream. Folder entries become directories and file entries go through
 * the runtime pack's copy helper, which also creates any missing parent folders.
 */
package org.seldalix.android;

import android.content.Context;
import android.util.Log;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Unpacks a gzip-compressed tar from the APK's assets into a folder.
 */
public class AssetExtract {

    private static final String TAG = "AssetExtract";

    private final Context context;

    public AssetExtract(Context context) {
        this.context = context;
    }

    /** Whether the whole archive could be unpacked into destDir. */
    public boolean extractTar(String asset, String destDir) {
        try (InputStream in = context.getAssets().open(asset);
             TarArchiveInputStream tar = new TarArchiveInputStream(
                     new GZIPInputStream(new BufferedInputStream(in)))) {
            TarArchiveEntry entry;
            while ((entry = tar.getNextEntry()) != null) {
                File out = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // TarArchiveInputStream reports end of stream at the end of the current entry, so
                // copy writes only this entry's bytes. Because copy makes the parent folder, a
                // file still lands even when its folder entry is absent or comes later.
                RuntimePackManager.copy(tar, out);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to extract " + asset + " to " + destDir, e);
            // An error stops at that entry; files already written stay, and the caller only sees
            // false.
            return false;
        }
    }
}
