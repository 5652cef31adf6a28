/*
 * Asks the user whether a calling package may open a document, and with what access. The caller
 * passes the docid, the package and the requested ParcelFileDescriptor mode as extras. onCreate
 * fills in the dialog. onClick returns the chosen mode through setCallResult and, unless the
 * target is none, saves a matching row in the ParanoidDatabase rules table.
 */
package by4a.lsecstor;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import by4a.util.CallableActivity;

public class ParanoidActivity extends CallableActivity implements View.OnClickListener {
  public static final String EXTRA_CALLING_PKG="_caller";
  public static final String EXTRA_DOCID="_docid";
  public static final String EXTRA_RESULT_ACTION="_ra";
  public static final String EXTRA_MODE="access";
  /**
   * Fixed component that ParanoiaCache uses to launch this activity.
   */
  public static final ComponentName cn=new ComponentName("by4a.lsecstor","by4a.lsecstor.ParanoidActivity");
  /**
   * Positions in the access spinner; onClick maps each one to a mode and to a rule.
   */
  private static final int ACCESS_FULL=0;
  private static final int ACCESS_READ_ONLY=1;
  private static final int ACCESS_DENY=2;
  /**
   * Positions in the target spinner: every file of the package, this file only, or do not save a
   * rule.
   */
  private static final int TARGET_WILDCARD=0;
  private static final int TARGET_SINGLE=1;
  private static final int TARGET_NONE=2;
  private int requested_mode;
  private String docid;
  private String pkg;
  private Spinner spnTarget;
  private Spinner spnAccess;
//==============

  public void onCreate(Bundle state) {
    try {
      super.onCreate(state);
      // Keeps a touch outside the dialog from closing it without a choice.
      setFinishOnTouchOutside(false);
      Intent intent=getIntent();
      docid=intent.getStringExtra(EXTRA_DOCID);
      pkg=intent.getStringExtra(EXTRA_CALLING_PKG);
      requested_mode=intent.getIntExtra(EXTRA_MODE,0);
      setContentView(R.layout.paranoid);
      ((TextView)findViewById(R.id.tvPath)).setText(docid.substring(2));
      findViewById(R.id.btnOK).setOnClickListener(this);
      spnAccess=(Spinner)findViewById(R.id.spnAccess);
      // Otherwise the access spinner stays at its first position, full access.
      if (requested_mode==ParcelFileDescriptor.MODE_READ_ONLY) {
        spnAccess.setSelection(ACCESS_READ_ONLY);
      }
      spnTarget=(Spinner)findViewById(R.id.spnTarget);
      spnTarget.setSelection(TARGET_NONE);
      PackageManager pm=getPackageManager();
      TextView tv=(TextView)findViewById(R.id.txtApp);
      try {
        ApplicationInfo ai=pm.getApplicationInfo(pkg,0);
        tv.setText(ai.loadLabel(pm));
      } catch (Throwable ign) {
        tv.setText(pkg);
      }
    } catch (Throwable t) {
      // Any failure, such as a missing docid extra, ends the activity before setCallResult is
      // reached.
      t.printStackTrace();
      finish();
    }
  }//onCreate

//================

  public void onClick(View v) {
    // (v==btnOK)
    int access,selacc=spnAccess.getSelectedItemPosition();
    switch (selacc) {
      case ACCESS_FULL:
        access=ParcelFileDescriptor.MODE_READ_WRITE;
        break;
      case ACCESS_READ_ONLY:
        access=ParcelFileDescriptor.MODE_READ_ONLY;
        break;
      case ACCESS_DENY:
      default:
        access=0; // deny
        break;
    }
    // The caller gets its answer first. The rule below is stored after finish, and only a failed
    // save is reported, by a toast.
    Bundle result=new Bundle();
    result.putInt(EXTRA_MODE,access);
    setCallResult(result);
    finish();
    int target=spnTarget.getSelectedItemPosition();
    if (target==TARGET_NONE) return;
    try {
      access=0;
      switch (selacc) {
        case ACCESS_FULL:
          access=ParanoidDatabase.RULE_ALLOW_READ_WRITE;
          break;
        case ACCESS_READ_ONLY:
          // A read-only answer to a read-only request stores AT_LEAST_READ; a read-only answer to
          // a write request stores JUST_READ_ONLY.
          if (requested_mode==ParcelFileDescriptor.MODE_READ_ONLY) access=ParanoidDatabase.RULE_ALLOW_AT_LEAST_READ;
          else access=ParanoidDatabase.RULE_ALLOW_JUST_READ_ONLY;
          break;
        case ACCESS_DENY:
          access=ParanoidDatabase.RULE_DENY;
          break;
      }
      SQLiteDatabase db=((Application)getApplication()).pdb.getWritableDatabase();
      ContentValues cv=new ContentValues();
      // A null file makes the rule match every file for this package; a file is stored as a LIKE
      // pattern with $, % and _ escaped by ESCAPE_MATCH.
      cv.put(ParanoidDatabase.COLUMN_FILE,(target==TARGET_WILDCARD ? null : docid.replaceAll("[$%_]","\\"+ParanoidDatabase.ESCAPE_MATCH+"$0")));
      cv.put(ParanoidDatabase.COLUMN_PKG,pkg);
      cv.put(ParanoidDatabase.COLUMN_RULE,access);
      // Each confirmed choice adds a new row; rows already stored for the same package and file
      // are left in place.
      db.insert(ParanoidDatabase.TABLE_RULES,null,cv);
    } catch (Throwable ign) {
      Toast.makeText(this,"Failed to save rule to database",Toast.LENGTH_SHORT).show();
    }
  }//onClick

}//class
