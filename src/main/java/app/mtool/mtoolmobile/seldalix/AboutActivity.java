/*
 * Fills the about screen's version, attribution and app-name text views from package metadata and
 * string resources, after the about_splash layout is inflated.
 */
package app.mtool.mtoolmobile.seldalix;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app name, version and project attribution.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_splash);

        // All three text views are set inside this try, so if the package lookup fails none is
        // filled, not even the attribution or app name, and the exception is only printed.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            int versionCode = pInfo.versionCode;

            TextView versionText = findViewById(R.id.version_text);
            versionText.setText(String.format(getString(R.string.version_info), version, versionCode));

            TextView attrText = findViewById(R.id.attribution_text);
            attrText.setText(getString(R.string.project_attribution));

            TextView appNameText = findViewById(R.id.app_name_text);
            appNameText.setText(getString(R.string.app_name));

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
