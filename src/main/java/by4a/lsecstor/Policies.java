package by4a.lsecstor;

import android.content.Context;
import android.os.Bundle;
import android.os.UserManager;

public class Policies {
  public static final String SERVICE_NAME="by4a.policies";
  public static final String KEY_FILEWALL_SETTING="paranoid";
  public static final String KEY_THUMBS_SETTING="thumbs";
  public static final String KEY_SHELLACC_SETTING="shellacc";
  public static final String KEY_FILEWALL_RULEACC="R";
  public static final String KEY_FILEWALL_EDITORS="P"; // @see PolicyRulesProvider
  public static final char CHECKBOX_FLAG_ENABLE='\u0001';
  public static final char CHECKBOX_FLAG_FORCE='\u0002';
//==============

  private Policies() {
    // non instantiable
  }

//==============

  public static Bundle get(Context ctx) {
    // app restrictions, or an empty Bundle when none are available
    UserManager um=(UserManager)ctx.getSystemService(Context.USER_SERVICE);
    if (um == null) return Bundle.EMPTY;
    Bundle r=um.getApplicationRestrictions("by4a.lsecstor");
    if (r!=null) return r;
    return Bundle.EMPTY;
  }//get

}//class
