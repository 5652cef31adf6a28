/*
 * Tests the rules content provider at "by4a.lsecstor.rules", through which an allowed
 * device-management package edits the file-wall rules table. The allowed packages come from the
 * app restriction "P", a comma-separated list that Policies.get reads into app.policies. setUp
 * installs one listed package and one whose name only begins with a listed name, and each call
 * passes an AttributionSource naming one of them. Results of queries, inserts, updates, deletes,
 * bulk inserts and batches are checked by reading the table directly through app.pdb.
 */
package by4a.lsecstor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.AttributionSource;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IContentProvider;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.os.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PolicyRulesProviderTest {
  static final Uri RULES=Uri.parse("content://by4a.lsecstor.rules/rules");
  Application app;
  IContentProvider provider;
  AttributionSource admin;
  AttributionSource stranger;

  /**
   * Installs a package that shares the test's uid and returns an AttributionSource naming it as
   * the caller.
   */
  AttributionSource install(String pkg) {
    PackageInfo pi=new PackageInfo();
    pi.packageName=pkg;
    pi.applicationInfo=new ApplicationInfo();
    pi.applicationInfo.packageName=pkg;
    pi.applicationInfo.uid=Process.myUid();
    shadowOf(app.getPackageManager()).installPackage(pi);
    return new AttributionSource.Builder(Process.myUid()).setPackageName(pkg).build();
  }

  /**
   * Sets the "P" restriction, or leaves it out when editors is null, and then rebuilds
   * app.policies from it.
   */
  void policy(String editors) {
    Bundle r=new Bundle();
    if (editors!=null) r.putString("P",editors);
    shadowOf((UserManager)app.getSystemService(Context.USER_SERVICE)).setApplicationRestrictions("by4a.lsecstor",r);
    app.policies=Policies.get(app); // as at the app's start
  }

  @Before
  public void setUp() {
    app=(Application)RuntimeEnvironment.getApplication();
    admin=install("com.example.mdm");
    // "com.example.mdmx" begins with an allowed name, so it is refused only if names are compared
    // whole.
    stranger=install("com.example.mdmx");
    // The allowed package comes second, after ", ", so the list must be split at the commas with
    // the spaces dropped.
    policy("com.example.other, com.example.mdm");
    provider=app.getContentResolver().acquireContentProviderClient("by4a.lsecstor.rules").getLocalContentProvider().getIContentProvider();
  }

  static ContentValues rule(String pkg,String file,int access) {
    ContentValues cv=new ContentValues();
    cv.put(ParanoidDatabase.COLUMN_PKG,pkg);
    cv.put(ParanoidDatabase.COLUMN_FILE,file);
    cv.put(ParanoidDatabase.COLUMN_RULE,access);
    return cv;
  }

  /**
   * Counts rows in the table directly, without going through the provider.
   */
  int count(String where) {
    try (Cursor c=app.pdb.getReadableDatabase().query(ParanoidDatabase.TABLE_RULES,null,where,null,null,null,null)) {
      return c.getCount();
    }
  }

  /**
   * The IContentProvider methods take their selection and arguments in a Bundle, built here.
   */
  static Bundle where(String selection,String... args) {
    return ContentResolver.createSqlQueryBundle(selection,args,null);
  }

  /**
   * Passes only when the call throws an exception of the given type; no exception, or an exception
   * of another type, fails with the exception's text. FileWallTest uses it as well.
   */
  static void refused(Class<? extends Exception> type,Callable<?> call) throws Exception {
    try {
      call.call();
      fail("refused");
    } catch (Exception e) {
      assertTrue(e.toString(),type.isInstance(e));
    }
  }

  @Test
  public void namedPackageEditsRules() throws Exception {
    provider.insert(admin,RULES,rule("com.a","./x.txt",ParanoidDatabase.RULE_DENY),null);
    try (Cursor c=provider.query(admin,RULES,null,where("pkg = ?","com.a"),null)) {
      // The provider returns exactly these four columns.
      assertEquals(new HashSet<>(Arrays.asList("_id","file","pkg","access")),new HashSet<>(Arrays.asList(c.getColumnNames())));
      assertEquals(1,c.getCount());
    }
    // A projection that is not one of the table's columns, such as an SQL function, is refused
    // with IllegalArgumentException.
    refused(IllegalArgumentException.class,() -> provider.query(admin,RULES,new String[]{"sqlite_version()"},null,null));
    // The update sets file to null, making the rule app-wide; the direct check looks for access =
    // 3 for the value written.
    assertEquals(1,provider.update(admin,RULES,rule("com.a",null,ParanoidDatabase.RULE_ALLOW_READ_WRITE),where("pkg = ?","com.a")));
    assertEquals(1,count("file IS NULL AND access = 3"));
    // A malformed selection reaches SQLite, and its SQLiteException comes back to the caller.
    refused(SQLiteException.class,() -> provider.delete(admin,RULES,where("pkg = = 'com.a'")));
    assertEquals(1,provider.delete(admin,RULES,where("pkg = ?","com.a")));
    assertEquals(0,count(null));

    assertEquals(2,provider.bulkInsert(admin,RULES,new ContentValues[]{rule("com.a",null,0),rule("com.b",null,3)}));
    try {
      // Row 1, the second row counting from zero, has no package. The whole bulk insert fails with
      // a message naming that row, and the count of 2 after it shows the first row was not kept
      // either.
      provider.bulkInsert(admin,RULES,new ContentValues[]{rule("com.c",null,0),rule(null,"./y",1),rule("com.d",null,0)});
      fail("a bad row");
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage(),e.getMessage().startsWith("Processing row 1:"));
    }
    assertEquals(2,count(null));

    ArrayList<ContentProviderOperation> ops=new ArrayList<>();
    ops.add(ContentProviderOperation.newInsert(RULES).withValues(rule("com.e",null,1)).build());
    ops.add(ContentProviderOperation.newDelete(RULES).withSelection("pkg = ?",new String[]{"com.a"}).build());
    // applyBatch returns one result for each operation.
    assertEquals(2,provider.applyBatch(admin,"by4a.lsecstor.rules",ops).length);
    assertEquals(0,count("pkg = 'com.a'"));
    assertEquals(1,count("pkg = 'com.e'"));
    // no selection: every rule
    assertEquals(2,provider.update(admin,RULES,rule("com.f",null,0),null));
    assertEquals(2,count("pkg = 'com.f'"));
    assertEquals(2,provider.delete(admin,RULES,null));
    assertEquals(0,count(null));
    // after the batch, the next call is checked again
    refused(SecurityException.class,() -> provider.query(stranger,RULES,null,null,null));
  }

  @Test
  public void everyOtherCallerIsRefused() throws Exception {
    // The near-namesake package is refused for queries, inserts and batches alike.
    refused(SecurityException.class,() -> provider.query(stranger,RULES,null,null,null));
    refused(SecurityException.class,() -> provider.insert(stranger,RULES,rule("com.a",null,3),null));
    ArrayList<ContentProviderOperation> ops=new ArrayList<>();
    ops.add(ContentProviderOperation.newInsert(RULES).withValues(rule("com.a",null,3)).build());
    refused(SecurityException.class,() -> provider.applyBatch(stranger,"by4a.lsecstor.rules",ops));
    // Without any "P" restriction even the formerly allowed package is refused, and nothing is
    // written.
    policy(null);
    refused(SecurityException.class,() -> provider.insert(admin,RULES,rule("com.a",null,3),null));
    assertEquals(0,count(null));
  }
}
