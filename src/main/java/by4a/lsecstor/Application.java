/*
 * Holds the app-wide state that other classes reach through getApplication(): the private
 * preferences, the rules database helper and the app restrictions Bundle.
 */
package by4a.lsecstor;

import android.content.SharedPreferences;
import android.os.Bundle;

public class Application extends android.app.Application {
  public static final String PREFS_FILENAME="lsecstor";
  public SharedPreferences prefs;
  public ParanoidDatabase pdb;
  public Bundle policies;
//==============

  @Override
  public void onCreate() {
    super.onCreate();
    init();
  }

//==============

  public void init() {
    // prefs doubles as the done flag, so later calls, such as the one from PolicyRulesProvider,
    // change nothing.
    if (prefs==null) {
      prefs=getSharedPreferences(PREFS_FILENAME,MODE_PRIVATE);
      pdb=new ParanoidDatabase(this);
      policies=Policies.get(this);
    }
  }//init

}//class
