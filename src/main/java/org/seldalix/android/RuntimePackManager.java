package org.seldalix.android;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The runtime pack: a zip at MTool/seldalix_runtime_pack.zip in external storage whose entries
 * mirror the APK's asset layout (runtimes/&lt;version&gt;/...). It is unpacked once per pack id
 * into files/runtime_pack, and the runtime is installed from there.
 */
public final class RuntimePackManager {

    private static final String TAG = "RuntimePackManager";
    private static final String PACK_FILE = "MTool/seldalix_runtime_pack.zip";
    private static final String UNPACK_DIR = "runtime_pack";
    private static final String PACK_ID_FILE = ".pack_id";

    private RuntimePackManager() {}

    /** An unpacked runtime pack. */
    public static final class Pack {
        final File dir;

        Pack(File dir) {
            this.dir = dir;
        }
    }

    /**
     * Returns null when there is no pack; otherwise unpacks it unless this pack id was already
     * unpacked, and returns it.
     */
    public static Pack ensure(Context context, RuntimeManager.ProgressListener listener) {
        File packFile = getPackFile();
        String id = getCurrentPackId(context);
        if (id == null) {
            return null;
        }
        File dir = new File(context.getFilesDir(), UNPACK_DIR);
        File idFile = new File(dir, PACK_ID_FILE);
        if (id.equals(RuntimeManager.readTextFile(idFile))) {
            return new Pack(dir);
        }
        RuntimeManager.deleteRecursive(dir);
        dir.mkdirs();
        try (ZipFile zip = new ZipFile(packFile)) {
            int total = zip.size();
            int done = 0;
            RuntimeManager.reportProgress(listener, RuntimeManager.PROGRESS_UNPACK_RUNTIME_PACK, 0);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    try (InputStream in = zip.getInputStream(entry)) {
                        copy(in, out);
                    }
                }
                done++;
                RuntimeManager.reportProgress(listener, RuntimeManager.PROGRESS_UNPACK_RUNTIME_PACK, done * 100 / total);
            }
            RuntimeManager.writeTextFile(idFile, id);
        } catch (IOException e) {
            Log.e(TAG, "Failed to unpack runtime pack " + packFile, e);
            return null;
        }
        Log.i(TAG, "Unpacked runtime pack " + id);
        return new Pack(dir);
    }

    /** Whether the pack holds a file at this asset path; false for a null pack. */
    public static boolean contains(Pack pack, String path) {
        return pack != null && new File(pack.dir, path).isFile();
    }

    /** Copies one file of the pack to dest; false when that fails. */
    public static boolean extractOne(Pack pack, String path, File dest) {
        try (InputStream in = new FileInputStream(new File(pack.dir, path))) {
            copy(in, dest);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to extract " + path + " from runtime pack", e);
            return false;
        }
    }

    /**
     * Copies every entry under the prefix to where the mapper puts it. The mapper gets the
     * entry's asset path (a folder's ends in '/') and returns null to skip it.
     */
    public static void extractPrefix(Pack pack, String prefix, Function<String, File> mapper,
                                     RuntimeManager.ProgressListener listener, int stage) {
        if (pack == null) {
            return;
        }
        List<String> paths = new ArrayList<>();
        listPaths(new File(pack.dir, prefix), prefix, paths);
        int done = 0;
        RuntimeManager.reportProgress(listener, stage, paths.isEmpty() ? -1 : 0);
        for (String path : paths) {
            File dest = mapper.apply(path);
            if (dest != null) {
                if (path.endsWith("/")) {
                    dest.mkdirs();
                } else {
                    extractOne(pack, path, dest);
                }
            }
            done++;
            RuntimeManager.reportProgress(listener, stage, done * 100 / paths.size());
        }
    }

    /** Changes when the pack file changes; null without a pack. */
    public static String getCurrentPackId(Context context) {
        File packFile = getPackFile();
        if (!packFile.isFile()) {
            return null;
        }
        return "pack@" + packFile.length() + "-" + packFile.lastModified();
    }

    private static File getPackFile() {
        return new File(Environment.getExternalStorageDirectory(), PACK_FILE);
    }

    private static void listPaths(File file, String path, List<String> paths) {
        if (file.isDirectory()) {
            paths.add(path);
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    listPaths(child, path + child.getName() + (child.isDirectory() ? "/" : ""), paths);
                }
            }
        } else if (file.isFile()) {
            paths.add(path);
        }
    }

    static void copy(InputStream in, File dest) throws IOException {
        File parent = dest.getParentFile();
        if (parent != null) parent.mkdirs();
        try (OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[64 * 1024];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        }
    }
}
