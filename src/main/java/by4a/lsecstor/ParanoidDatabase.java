/*
 * Defines the SQLite table of per-package file access rules and the LIKE clause used to match a
 * document against them.
 */
package by4a.lsecstor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ParanoidDatabase extends SQLiteOpenHelper {
  public static final String ESCAPE_MATCH="$";
  /**
   * Bind the package first, then the docid. A null file becomes '%', so a package-wide rule
   * matches every docid.
   */
  public static final String WHERE_MATCH="pkg = ? AND ? LIKE COALESCE(file,'%') ESCAPE '"+ESCAPE_MATCH+"'";
  public static final String WHERE_ID ="_id = ?";
  public static final String TABLE_RULES="rules";
  public static final String COLUMN_ID="_id";
  public static final String COLUMN_FILE="file";
  public static final String COLUMN_PKG="pkg";
  public static final String COLUMN_RULE="access";
  /**
   * Values of the access column, written by ParanoidActivity and shown by ParanoidRulesActivity.
   */
  public static final int RULE_DENY=0;
  public static final int RULE_ALLOW_JUST_READ_ONLY=1;
  public static final int RULE_ALLOW_AT_LEAST_READ=2;
  public static final int RULE_ALLOW_READ_WRITE=3;
  private static final String CREATE_RULES="create table "+TABLE_RULES+"("+COLUMN_ID+" integer primary key autoincrement, "+COLUMN_PKG+" text not null, "+COLUMN_FILE+" text, "+COLUMN_RULE+" integer);";
  //=====

  public ParanoidDatabase(Context ctx) {
    super(ctx,"paranoid",null,1);
  }

  public void onCreate(SQLiteDatabase db) {
    db.execSQL(CREATE_RULES);
  }

  /**
   * On a version rise, every stored rule is lost.
   */
  public void onUpgrade(SQLiteDatabase db,int oldver,int newver) {
    // wipe clean instead of trying to upgrade
    db.execSQL("drop table "+TABLE_RULES);
    onCreate(db);
  }

}//class
