/*
 * Starts the about screen through Robolectric's full setup and checks that its three text views
 * show the app name, the version line and the attribution sentence.
 */
package app.mtool.mtoolmobile.seldalix;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsNameVersionAndAttribution() {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);

        assertEquals("Seldalix", ((TextView) activity.findViewById(R.id.app_name_text)).getText().toString());
        assertEquals("Version 1.0 (1)", ((TextView) activity.findViewById(R.id.version_text)).getText().toString());
        assertEquals("A game runtime plug-in for the MTool app",
                ((TextView) activity.findViewById(R.id.attribution_text)).getText().toString());
    }
}
