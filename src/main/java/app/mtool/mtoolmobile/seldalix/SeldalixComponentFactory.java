package app.mtool.mtoolmobile.seldalix;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import androidx.core.app.CoreComponentFactory;

import java.io.IOException;

/**
 * Component factory for the Seldalix wrapper.
 *
 * It keeps Android's normal class loader and loads the private SDL Java layer
 * only when the generic Python Activity is requested.
 */
public class SeldalixComponentFactory extends CoreComponentFactory {
    /**
     * Set in instantiateClassLoader and read later in instantiateActivity. It is volatile so the
     * value written there is visible to the later call.
     */
    private volatile ApplicationInfo appInfo;

    @Override
    public ClassLoader instantiateClassLoader(ClassLoader cl, ApplicationInfo aInfo) {
        appInfo = aInfo;
        return super.instantiateClassLoader(cl, aInfo);
    }

    @Override
    public Activity instantiateActivity(ClassLoader cl, String className, Intent intent) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // Only the SDL activity needs the extra Java layer. An IOException is wrapped as
        // ClassNotFoundException because that is among the exceptions this override may throw.
        if ("org.seldalix.android.PythonSDLActivity".equals(className)) {
            try {
                SdlRuntimeLoader.ensureForActivity(appInfo, cl);
            } catch (IOException e) {
                throw new ClassNotFoundException("Failed to load the SDL Java layer", e);
            }
        }
        return super.instantiateActivity(cl, className, intent);
    }
}
