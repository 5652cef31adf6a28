/*
 * Tests the settings screen reached through the package's launcher intent: its checkboxes write
 * the preferences the providers read, its "R" entry opens the rules screen, and device
 * restrictions force checkbox values and disable entries. Restrictions take effect only after
 * app.policies is rebuilt from them.
 */
package by4a.lsecstor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

  /**
   * Asks the package manager which activity handles the launcher intent, checks that it is
   * SettingsActivity, and builds it with that intent.
   */
  private static PreferenceActivity launch() {
    Intent main=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("by4a.lsecstor");
    String cls=RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main,0).get(0).activityInfo.name;
    assertEquals(SettingsActivity.class.getName(),cls);
    return Robolectric.buildActivity(SettingsActivity.class,main).setup().get();
  }

  @Test
  public void checkBoxesWriteTheProviderSettingsAndRulesEntryOpensRules() {
    PreferenceActivity a=launch();
    // With no restrictions, all five entries are enabled.
    for (String key : new String[]{"paranoid","thumbs","shellacc","R","q"}) assertTrue(key,a.findPreference(key).isEnabled());
    Application app=(Application)a.getApplication();
    // "thumbs" reads as true even with false given as the default.
    assertTrue(app.prefs.getBoolean("thumbs",false));
    PreferenceScreen screen=a.getPreferenceScreen();
    for (String key : new String[]{"paranoid","thumbs","shellacc"}) {
      CheckBoxPreference cb=(CheckBoxPreference)a.findPreference(key);
      boolean before=cb.isChecked();
      // Clicks through the screen's own item handler, as a tap would. The check reads the
      // preference with the old value as its default, so a key that was never written fails the
      // test.
      screen.onItemClick(null,null,indexOf(screen,cb),0);
      assertEquals(key,!before,app.prefs.getBoolean(key,before));
    }
    Preference rules=a.findPreference("R");
    screen.onItemClick(null,null,indexOf(screen,rules),0);
    assertEquals(ParanoidRulesActivity.class.getName(),shadowOf(a).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void devicePolicyForcesCheckBoxesAndGreysRules() {
    Application app=(Application)RuntimeEnvironment.getApplication();
    app.prefs.edit().putBoolean("paranoid",false).putBoolean("thumbs",true).commit();
    Bundle r=new Bundle();
    // Restriction values are strings: "paranoid" gets a single character built from the flags,
    // "thumbs" and "shellacc" get a flag written as a number, and "R" gets "D".
    r.putString("paranoid",""+(char)(Policies.CHECKBOX_FLAG_FORCE|Policies.CHECKBOX_FLAG_ENABLE));
    r.putString("thumbs",""+Policies.CHECKBOX_FLAG_FORCE);
    r.putString("shellacc",""+Policies.CHECKBOX_FLAG_ENABLE);
    r.putString("R","D");
    shadowOf((UserManager)app.getSystemService(Context.USER_SERVICE)).setApplicationRestrictions("by4a.lsecstor",r);
    app.policies=Policies.get(app); // as at the app's start
    PreferenceActivity a=launch();
    CheckBoxPreference paranoid=(CheckBoxPreference)a.findPreference("paranoid");
    CheckBoxPreference thumbs=(CheckBoxPreference)a.findPreference("thumbs");
    // Results: paranoid is greyed and forced on even though the saved value was false, thumbs is
    // greyed and forced off, shellacc stays enabled, and the rules entry is greyed.
    assertFalse(paranoid.isEnabled());
    assertTrue(paranoid.isChecked());
    assertTrue(app.prefs.getBoolean("paranoid",false));
    assertFalse(thumbs.isEnabled());
    assertFalse(app.prefs.getBoolean("thumbs",true));
    assertTrue(a.findPreference("shellacc").isEnabled());
    assertFalse(a.findPreference("R").isEnabled());
  }

  /**
   * Finds the preference's position in the screen's root adapter, which onItemClick needs, and
   * throws an AssertionError naming the key when it isn't listed.
   */
  private static int indexOf(PreferenceScreen screen,Preference p) {
    for (int i=0;i<screen.getRootAdapter().getCount();i++) if (screen.getRootAdapter().getItem(i)==p) return i;
    throw new AssertionError(p.getKey());
  }
}
