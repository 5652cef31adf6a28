/*
 * Finds this package's launcher activity through the Robolectric package manager, builds it, then
 * prints its title and its preference tree. launch takes the first match from the query and casts
 * the started activity to PreferenceActivity, so the app needs a launcher entry and that entry
 * must be a preference screen.
 */
package by4a.lsecstor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher's part, with Robolectric as the host: resolves the manifest's MAIN/LAUNCHER
 * activity, starts it and prints what the screen shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void launch() throws Exception {
    Intent main=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("by4a.lsecstor");
    ResolveInfo ri=RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main,0).get(0);
    // Names the resolved component on the intent, so the activity is built with an explicit
    // intent.
    main.setClassName(ri.activityInfo.packageName,ri.activityInfo.name);
    // setup() runs the activity through its create, start and resume steps, so the preference
    // screen exists before it is read.
    Activity a=Robolectric.buildActivity(Class.forName(ri.activityInfo.name).asSubclass(Activity.class),main).setup().get();
    System.out.println("Started "+ri.activityInfo.name+": "+a.getTitle());
    print(((PreferenceActivity)a).getPreferenceScreen(),"");
  }

  /**
   * Recurses into nested groups: each group prints its title with a colon, and its children print
   * two spaces deeper.
   */
  private static void print(PreferenceGroup g,String indent) {
    for (int i=0;i<g.getPreferenceCount();i++) {
      Preference p=g.getPreference(i);
      if (p instanceof PreferenceGroup) {
        System.out.println(indent+p.getTitle()+":");
        print((PreferenceGroup)p,indent+"  ");
        continue;
      }
      String state=p.isEnabled() ? "enabled" : "greyed";
      // A checked, enabled box with key k and title T prints as "[k] T (enabled, checked)".
      if (p instanceof CheckBoxPreference) state+=((CheckBoxPreference)p).isChecked() ? ", checked" : ", unchecked";
      System.out.println(indent+"["+p.getKey()+"] "+p.getTitle()+" ("+state+")");
    }
  }
}
