/*
 * Shows the app's preference screen and wires the "q" entry to a system screen when one is
 * available. It also serves the application's policies object through getSystemService.
 */
package by4a.lsecstor;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.provider.Settings;

public class SettingsActivity extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The launching intent is reduced to its filter parts before the superclass reads it, so
        // extras never reach PreferenceActivity.
        setIntent(getIntent().cloneFilter());
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName(Application.PREFS_FILENAME);
        addPreferencesFromResource(R.xml.settings);

        Preference p = findPreference("q");
        Intent it = null;

        // From Android Q on, "q" opens this package's overlay-permission settings, or the home
        // screen if nothing handles that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent overlaySettings = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            overlaySettings.setData(Uri.fromParts("package", "by4a.lsecstor", null));
            ComponentName component = overlaySettings.resolveActivity(getPackageManager());

            if (component == null) {
                it = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            } else {
                it = overlaySettings.setComponent(component);
            }
        }

        if (it != null) {
            p.setIntent(it);
        } else {
            ((PreferenceGroup)getPreferenceScreen().getPreference(0)).removePreference(p);
        }
    }

    @Override
    public Object getSystemService(String name) {
        // Code holding this activity's context can look up the application's policies object under
        // this service name.
        return Policies.SERVICE_NAME.equals(name) ?
                ((Application) getApplication()).policies :
                super.getSystemService(name);
    }

    @Override
    public boolean isValidFragment(String fragmentName) {
        // No fragment name is accepted, so the intent cannot load any fragment.
        return false;
    }
}
