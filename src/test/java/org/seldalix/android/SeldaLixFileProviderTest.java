/*
 * Checks that SeldaLixFileProvider serves a file under the app's files folder through the /files/
 * path of its content URI. It also checks that the provider refuses a path that climbs out of that
 * folder with "..".
 */
package org.seldalix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SeldaLixFileProviderTest {
    private static final String AUTHORITY = "app.mtool.mtoolmobile.seldalix.fileprovider";

    @Test
    public void sharesFilesUnderTheFilesFolderOnly() throws Exception {
        // create() registers the provider, so the content resolver routes the authority to it.
        Robolectric.buildContentProvider(SeldaLixFileProvider.class).create();
        Context context = RuntimeEnvironment.getApplication();
        File shared = new File(context.getFilesDir(), "logs/crash.txt");
        shared.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(shared)) {
            writer.write("shared text");
        }

        // /files/logs/crash.txt maps to logs/crash.txt under getFilesDir().
        Uri uri = Uri.parse("content://" + AUTHORITY + "/files/logs/crash.txt");
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertEquals("shared text", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // The cache file exists, so the SecurityException below is a refusal of
        // ../cache/private.txt, which leaves the files folder, and not a missing file.
        new File(context.getCacheDir(), "private.txt").createNewFile();
        assertThrows(SecurityException.class, () -> context.getContentResolver()
                .openInputStream(Uri.parse("content://" + AUTHORITY + "/files/../cache/private.txt")));
    }
}
