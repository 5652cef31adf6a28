/*
 * Lists the stored file-wall rules and lets the user remove one. RulesAdapter shows one TextView
 * for each row of query(), ordered by file and then by package. Tapping a row records its _id and
 * shows a confirm dialog. Its Remove button deletes that row and swaps in a fresh cursor.
 */
package by4a.lsecstor;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class ParanoidRulesActivity extends ListActivity implements DialogInterface.OnClickListener {
  private SQLiteDatabase db;
  private PackageManager pm;
  private AlertDialog ad;
  private RulesAdapter adapter;
  /**
   * Row _id of the tapped rule, read by onClick when Remove is pressed.
   */
  private long selected_rule;
  private int padding;
//===================

  private class RulesAdapter extends CursorAdapter {

    public RulesAdapter() {
      // CursorAdapter needs the _id column that query() selects; flag 0 turns off automatic
      // requery.
      super(ParanoidRulesActivity.this,query(),0);
    }

    @Override
    public View newView(Context context,Cursor cursor,ViewGroup vg) {
      TextView tv=new TextView(context);
      tv.setPadding(padding,padding,padding,padding);
      return tv;
    }

    @Override
    public void bindView(View view,Context context,Cursor cursor) {
      ((TextView)view).setText(describeRule(cursor));
    }
  }//adapter

//===================

  public void onClick(DialogInterface di,int which) {
    // DialogInterface.OnClickListener for our AlertDialog
    db.delete(ParanoidDatabase.TABLE_RULES,ParanoidDatabase.WHERE_ID,new String[]{Long.toString(selected_rule)});
    // The list refreshes only through this new cursor; changeCursor also closes the old one.
    adapter.changeCursor(query());
  }

  protected void onListItemClick(ListView lv,View v,int position,long id) {
    selected_rule=id;
    ad.show();
  }

//==============

  public void onCreate(Bundle state) {
    super.onCreate(state);
    // 5 dp in pixels; at density 2.0 this gives 10.
    padding=(int)(getResources().getDisplayMetrics().density*5f);
    // Writable because onClick deletes rows through it.
    db=((Application)getApplication()).pdb.getWritableDatabase();
    pm=getPackageManager();
    adapter=new RulesAdapter();
    setListAdapter(adapter);
    TextView tv=new TextView(this);
    tv.setText("There are no rules to display.");
    addContentView(tv,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    // The label is shown in place of the list while the cursor has no rows.
    getListView().setEmptyView(tv);
    AlertDialog.Builder b=new AlertDialog.Builder(this);
    b.setMessage("Remove this rule and you will be prompted the next time this app attempts this access (assuming the \"file-wall\" remains enabled).");
    b.setPositiveButton("Remove",this);
    b.setNegativeButton("Cancel",null);
    ad=b.create();
  }//onCreate

  protected void onDestroy() {
    // changeCursor(null) closes the adapter's cursor.
    adapter.changeCursor(null);
    super.onDestroy();
  }

//==============

  private Cursor query() {
    // The column order here fixes the indexes describeRule reads: 1 file, 2 pkg, 3 access.
    return db.query (ParanoidDatabase.TABLE_RULES,
                     new String[]{ParanoidDatabase.COLUMN_ID,ParanoidDatabase.COLUMN_FILE,ParanoidDatabase.COLUMN_PKG,ParanoidDatabase.COLUMN_RULE},
                     null,
                     null,
                     null,
                     null,
                     ParanoidDatabase.COLUMN_FILE+", "+ParanoidDatabase.COLUMN_PKG);
  }//query

//==============

  private String describeRule(Cursor cursor) {
    // format: "/path/to/the/file AppLabel RULE"
    String file=cursor.getString(1);
    // A null file is a package-wide rule. Otherwise each $-escape is undone, so "a$_b$$" reads
    // "a_b$".
    if (file==null) file="ALL FILES";
    else file=file.replaceAll("\\$(.)","$1");
    String pkg=cursor.getString(2);
    try {
      // Shows the app label, and keeps the package name when the lookup fails.
      ApplicationInfo ai=pm.getApplicationInfo(pkg,0);
      pkg=ai.loadLabel(pm).toString();
    } catch (Throwable ign) {}
    String rule;
    switch (cursor.getInt(3)) {
      case ParanoidDatabase.RULE_DENY:
        rule="DENY ACCESS";
        break;
      case ParanoidDatabase.RULE_ALLOW_JUST_READ_ONLY:
        rule="ALLOW READ ONLY";
        break;
      case ParanoidDatabase.RULE_ALLOW_AT_LEAST_READ:
        rule="ALLOW READ ACCESS";
        break;
      case ParanoidDatabase.RULE_ALLOW_READ_WRITE:
        rule="ALLOW FULL ACCESS";
        break;
      default:
        // Unknown access values still get a row in the list.
        rule="???";
        break;
    }
    return file+" "+pkg+" "+rule;
  }//describeRule

}//class
