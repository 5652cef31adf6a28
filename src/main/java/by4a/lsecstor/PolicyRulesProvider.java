/*
 * Lets listed packages read and change the rules table. Each entry point first calls
 * enforceRuleEditingPermission, which matches the calling package against the names in the "P"
 * restriction read at startup. query, delete and update go through a strict SQLiteQueryBuilder
 * limited to the four table columns. bulkInsert and applyBatch each run in one transaction.
 */
package by4a.lsecstor;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.ArrayMap;

import java.util.ArrayList;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 Exposes the file-wall rules table to the packages listed in the "P" app restriction.
*/
public class PolicyRulesProvider extends ContentProvider {
  /**
   * Matches one package name made of Java identifier characters and dots, so commas or spaces in
   * the policy act as separators.
   */
  private final Pattern patternPkg=Pattern.compile("[\\p{javaJavaIdentifierPart}.]+");
  /**
   * Set only during applyBatch, so the operations it runs on this thread skip the repeated
   * permission check.
   */
  private final ThreadLocal<Object> tlTransaction=new ThreadLocal<>();
  private ParanoidDatabase pdb;
  private SQLiteQueryBuilder assistant;
//==============

  public boolean onCreate() {
    Application app=(Application)getContext().getApplicationContext();
    // Makes sure pdb exists even if this provider is created before Application.onCreate runs.
    app.init();
    pdb=app.pdb;
    return true;
  }

  private void initAssistant() {
    if (assistant==null) {
      assistant=new SQLiteQueryBuilder();
      assistant.setTables(ParanoidDatabase.TABLE_RULES);
      // Strict mode and the projection map reject columns other than the four listed.
      assistant.setStrict(true);
      ArrayMap<String,String> map=new ArrayMap<String,String>();
      map.put(ParanoidDatabase.COLUMN_FILE,ParanoidDatabase.COLUMN_FILE);
      map.put(ParanoidDatabase.COLUMN_ID,ParanoidDatabase.COLUMN_ID);
      map.put(ParanoidDatabase.COLUMN_PKG,ParanoidDatabase.COLUMN_PKG);
      map.put(ParanoidDatabase.COLUMN_RULE,ParanoidDatabase.COLUMN_RULE);
      assistant.setProjectionMap(map);
    }
  }//initAssistant

  private void enforceRuleEditingPermission() {
    // used by every public entry point
    if (tlTransaction.get()!=null) return; // already checked by applyBatch
    Context ctx=getContext();
    String pkg=getCallingPackage();
    String policy=((Application)ctx.getApplicationContext()).policies.getString(Policies.KEY_FILEWALL_EDITORS);
    if (policy!=null) {
      // Example: the policy "com.a, com.b" yields the tokens com.a and com.b. A caller must equal
      // one of them exactly, and an absent policy denies every caller.
      Matcher m=patternPkg.matcher(policy);
      while(m.find()) if (Objects.equals(pkg,m.group())) return;
    }
    throw new SecurityException("Calling package is not allowed to edit file-wall rules!");
  }

//==============

  public Cursor query(Uri url,String[] projection,String selection,String[] selectionArgs,String order) {
    enforceRuleEditingPermission();
    initAssistant();
    return assistant.query(pdb.getReadableDatabase(),projection,selection,selectionArgs,null,null,order);
  }

  public Uri insert(Uri url,ContentValues v) {
    enforceRuleEditingPermission();
    pdb.getWritableDatabase().insertOrThrow(ParanoidDatabase.TABLE_RULES,null,v);
    // Returns the request URI itself, not one for the new row.
    return url;
  }

  public int delete(Uri url,String selection,String[] selectionArgs) {
    enforceRuleEditingPermission();
    initAssistant();
    SQLiteDatabase db=pdb.getWritableDatabase();
    db.compileStatement(assistant.buildQuery(null,selection,null,null,null,null)).close(); // throws on an invalid selection
    // Parentheses keep the caller's selection a single expression; no selection means every rule.
    return db.delete(ParanoidDatabase.TABLE_RULES,selection==null ? null : "("+selection+")",selectionArgs);
  }

  public int update(Uri url,ContentValues v,String selection,String[] selectionArgs) {
    enforceRuleEditingPermission();
    initAssistant();
    SQLiteDatabase db=pdb.getWritableDatabase();
    db.compileStatement(assistant.buildQuery(null,selection,null,null,null,null)).close(); // throws on an invalid selection
    return db.update(ParanoidDatabase.TABLE_RULES,v,selection==null ? null : "("+selection+")",selectionArgs);
  }

  public int bulkInsert(Uri url,ContentValues[] values) {
    enforceRuleEditingPermission();
    // Holds the first failure so that it is thrown only after the transaction ends.
    IllegalArgumentException fail=null;
    int i,count=values.length;
    SQLiteDatabase db=pdb.getWritableDatabase();
    db.beginTransaction();
    try {
      for (i=0;i<count;i++) {
        try {
          db.insertOrThrow(ParanoidDatabase.TABLE_RULES,null,values[i]);
        } catch (SQLException e) {
          // Example: with three rows where the second fails, the message names row 1 and no row is
          // kept.
          fail=new IllegalArgumentException("Processing row " + i + ": " + e.toString());
          break;
        }
      }
      if (fail==null) db.setTransactionSuccessful();
    } finally { db.endTransaction();}
    if (fail!=null) throw fail;
    // On success, i equals values.length.
    return i;
  }

  public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> ops) throws OperationApplicationException {
    enforceRuleEditingPermission();
    SQLiteDatabase db=pdb.getWritableDatabase();
    db.beginTransaction();
    ContentProviderResult[] results;
    try {
      tlTransaction.set(this);
      // A failing operation skips setTransactionSuccessful, so every change in the batch is rolled
      // back.
      results=super.applyBatch(ops);
      db.setTransactionSuccessful();
    } finally {
      // Cleared in finally so that later calls on this thread are checked again.
      tlTransaction.set(null);
      db.endTransaction();
    }
    return results;
  }

  public String getType(Uri in) {
    return "vnd.4a/db";
  }

}//class
