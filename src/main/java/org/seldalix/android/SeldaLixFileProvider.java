/*
 * Serves files as content URIs limited to the paths in the file_paths XML resource.
 */
package org.seldalix.android;

import androidx.core.content.FileProvider;

import app.mtool.mtoolmobile.seldalix.R;

public class SeldaLixFileProvider extends FileProvider {
    public SeldaLixFileProvider() {
        super(R.xml.file_paths);
    }
}
