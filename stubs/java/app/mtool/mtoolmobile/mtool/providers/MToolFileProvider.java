package app.mtool.mtoolmobile.mtool.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the MTool host app's content provider (authority app.mtool.fileprovider), for
 * runs and tests to register. content://app.mtool.fileprovider/file/PATH opens PATH under one
 * folder, ROOT, for reading ("r") or writing ("w" replaces the file).
 */
public class MToolFileProvider extends ContentProvider {
    public static final String AUTHORITY = "app.mtool.fileprovider";
    /** The host's folder; set it before the provider is used. */
    public static volatile File ROOT;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = uri.getPath();
        if (path == null || !path.startsWith("/file/")) {
            throw new FileNotFoundException("Not a file URI: " + uri);
        }
        File file = new File(ROOT, path.substring("/file/".length()));
        if (mode.contains("w") && file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
