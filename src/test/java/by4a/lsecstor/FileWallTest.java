/*
 * Tests the file-wall: with the "paranoid" setting on, rules stored in ParanoidDatabase decide
 * whether another package may open, rename, delete or thumbnail a document, and when no rule
 * applies the user is asked through ParanoidActivity. Calls go straight to the provider's
 * IContentProvider with an AttributionSource that names a package installed only in the shadow
 * package manager, so the provider treats that package as the caller. setUp creates three empty
 * files and turns the setting on. Tests insert rules directly into the table. asked() runs an
 * access on a worker thread, waits for the prompt, answers it, and returns the result of the
 * access.
 */
package by4a.lsecstor;

import static by4a.lsecstor.DocumentsProviderTest.doc;
import static by4a.lsecstor.PolicyRulesProviderTest.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.AttributionSource;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.IContentProvider;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** The file-wall: rules, the prompt, the rules screen. Files are opened as another app would. */
@RunWith(RobolectricTestRunner.class)
public class FileWallTest {
  /**
   * The package that plays the other app; the rules screen shows it by its label "Viewer".
   */
  static final String OTHER="com.example.viewer";
  Application app;
  IContentProvider provider;
  AttributionSource other;

  @Before
  public void setUp() throws Exception {
    app=(Application)RuntimeEnvironment.getApplication();
    PackageInfo pi=new PackageInfo();
    pi.packageName=OTHER;
    pi.applicationInfo=new ApplicationInfo();
    pi.applicationInfo.packageName=OTHER;
    // It shares the test's uid, so an AttributionSource built with that uid and this package name
    // is consistent.
    pi.applicationInfo.uid=Process.myUid();
    pi.applicationInfo.nonLocalizedLabel="Viewer";
    shadowOf(app.getPackageManager()).installPackage(pi);
    other=new AttributionSource.Builder(Process.myUid()).setPackageName(OTHER).build();
    provider=app.getContentResolver().acquireContentProviderClient("by4a.lsecstor").getLocalContentProvider().getIContentProvider();
    // The names "a_b" and "aXb" differ in a single character. A rule's file is stored with "$"
    // escaping the next character ("./a$_b.txt" is shown as "./a_b.txt"), and these two files
    // check that "_" matches only itself.
    for (String f : new String[]{"a_b.txt","aXb.txt","c.txt"}) new File(app.getFilesDir(),f).createNewFile();
    // commit() is synchronous, so the provider sees the file-wall switched on at once.
    app.prefs.edit().putBoolean("paranoid",true).commit();
  }

  /**
   * Inserts a rule for OTHER directly into the table; a null file means a rule for every file of
   * that package.
   */
  void rule(String file,int access) {
    ContentValues cv=new ContentValues();
    cv.put(ParanoidDatabase.COLUMN_PKG,OTHER);
    cv.put(ParanoidDatabase.COLUMN_FILE,file);
    cv.put(ParanoidDatabase.COLUMN_RULE,access);
    app.pdb.getWritableDatabase().insert(ParanoidDatabase.TABLE_RULES,null,cv);
  }

  /**
   * Opens the file with OTHER as the caller, which a plain ContentResolver call would not do.
   */
  ParcelFileDescriptor open(String id,String mode) throws Exception {
    return provider.openFile(other,doc(id),mode,null);
  }

  /**
   * Probes a descriptor by writing one byte: a read-only descriptor throws an IOException, and the
   * probe returns false.
   */
  static boolean writable(ParcelFileDescriptor fd) {
    try (FileOutputStream out=new FileOutputStream(fd.getFileDescriptor())) {
      out.write(1);
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Calls the provider's call() as DocumentsContract's rename and delete do, with the document URI
   * in EXTRA_URI and any new name under the display-name key.
   */
  Bundle call(String method,String id,String name) throws Exception {
    Bundle extras=new Bundle();
    extras.putParcelable(DocumentsContract.EXTRA_URI,doc(id));
    extras.putString(DocumentsContract.Document.COLUMN_DISPLAY_NAME,name);
    return provider.call(other,"by4a.lsecstor",method,null,extras);
  }

  @Test
  public void savedRulesDecide() throws Exception {
    // A deny rule for a_b.txt blocks opening, renaming, deleting and thumbnails alike, and the
    // file is still there afterwards.
    rule("./a$_b.txt",ParanoidDatabase.RULE_DENY);
    rule("./c.txt",ParanoidDatabase.RULE_ALLOW_JUST_READ_ONLY);
    refused(SecurityException.class,() -> open("./a_b.txt","r"));
    refused(SecurityException.class,() -> call(DocumentsContract.METHOD_RENAME_DOCUMENT,"./a_b.txt","z"));
    refused(SecurityException.class,() -> call(DocumentsContract.METHOD_DELETE_DOCUMENT,"./a_b.txt",null));
    Bundle opts=new Bundle();
    opts.putParcelable(ContentResolver.EXTRA_SIZE,new Point(8,8));
    refused(SecurityException.class,() -> provider.openTypedAssetFile(other,doc("./a_b.txt"),"image/*",opts,null));
    assertTrue(new File(app.getFilesDir(),"a_b.txt").exists());
    // read only: a write is turned into a read
    assertFalse(writable(open("./c.txt","rw")));
    // full access for every file of the app (a rule with no file)
    rule(null,ParanoidDatabase.RULE_ALLOW_READ_WRITE);
    // aXb.txt has no rule of its own, so the app-wide read-write rule is what lets it be written
    // and deleted.
    assertTrue(writable(open("./aXb.txt","rw")));
    call(DocumentsContract.METHOD_DELETE_DOCUMENT,"./aXb.txt",null);
    assertFalse(new File(app.getFilesDir(),"aXb.txt").exists());
  }

  @Test
  public void withoutDrawOverAppsNobodyIsAskedAndAccessIsRefused() throws Exception {
    // An "at least read" rule covers a read. A write would need a prompt, and without permission
    // to draw over other apps none is shown, so the write and the unruled file are refused and no
    // activity is started.
    rule("./c.txt",ParanoidDatabase.RULE_ALLOW_AT_LEAST_READ);
    assertFalse(writable(open("./c.txt","r")));
    refused(SecurityException.class,() -> open("./c.txt","w"));
    refused(SecurityException.class,() -> open("./a_b.txt","r"));
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  /**
   * Answers the prompt through its spinners. In these tests, access position 0 is full, 1 is read
   * only and 2 is deny; target position 0 is all files of the app, 1 is this file and 2 is just
   * this time.
   */
  static void answer(ParanoidActivity a,int accessPos,int targetPos) {
    ((Spinner)a.findViewById(R.id.spnAccess)).setSelection(accessPos);
    ((Spinner)a.findViewById(R.id.spnTarget)).setSelection(targetPos);
    a.findViewById(R.id.btnOK).performClick();
  }

  /**
   * Runs the access on a worker thread, as a binder thread would, and answers the prompt, or
   * closes it unanswered when accessPos is -1.
   */
  <T> T asked(Callable<T> access,int accessPos,int targetPos) throws Exception {
    // The access blocks until the prompt is answered, so it can't run on the test thread that does
    // the answering.
    ExecutorService binder=Executors.newSingleThreadExecutor();
    Future<T> result=binder.submit(access);
    Intent prompt=null;
    // Polls up to 500 times at 10 ms, about 5 seconds, for the prompt activity to be started.
    for (int i=0;i<500 && prompt==null;i++) {
      prompt=shadowOf(app).getNextStartedActivity();
      if (prompt==null) Thread.sleep(10);
    }
    assertEquals(ParanoidActivity.cn,prompt.getComponent());
    ActivityController<ParanoidActivity> a=Robolectric.buildActivity(ParanoidActivity.class,prompt).setup();
    // Destroying the activity without pressing OK is how a prompt closed unanswered is simulated.
    if (accessPos<0) a.destroy();
    else answer(a.get(),accessPos,targetPos);
    // Idles the main looper so the answer is passed to the waiting worker before the result is
    // collected.
    shadowOf(Looper.getMainLooper()).idle();
    binder.shutdown();
    return result.get(5,TimeUnit.SECONDS);
  }

  /**
   * A refusal on the worker thread arrives as an ExecutionException whose cause must be a
   * SecurityException.
   */
  void deniedWhenAsked(String id,int accessPos) throws Exception {
    try {
      asked(() -> open(id,"r"),accessPos,0);
      fail("denied");
    } catch (ExecutionException e) {
      assertTrue(e.getCause() instanceof SecurityException);
    }
  }

  /**
   * Returns the access value of the first rule for OTHER that WHERE_MATCH finds for the file, or
   * -1 when there is none.
   */
  int rules(String file) {
    try (Cursor c=app.pdb.getReadableDatabase().query(ParanoidDatabase.TABLE_RULES,new String[]{ParanoidDatabase.COLUMN_RULE},
        ParanoidDatabase.WHERE_MATCH,new String[]{OTHER,file},null,null,null)) {
      return c.moveToFirst() ? c.getInt(0) : -1;
    }
  }

  @Test
  public void theUserIsAskedAndTheAnswerSaved() throws Exception {
    // Lets the prompt be shown over other apps.
    ShadowSettings.setCanDrawOverlays(true);
    // read only for this file, asked for a write
    ParcelFileDescriptor fd=asked(() -> open("./a_b.txt","rw"),1,1);
    // Asked for "rw" but granted read only, the open yields a descriptor that can't be written.
    assertFalse(writable(fd));
    assertEquals(ParanoidDatabase.RULE_ALLOW_JUST_READ_ONLY,rules("./a_b.txt"));
    // The "this file" answer saved a rule for a_b.txt only; aXb.txt is not matched.
    assertEquals(-1,rules("./aXb.txt"));
    // just this time: full access, no rule; the answer is kept for 1.5 s
    assertTrue(writable(asked(() -> open("./c.txt","w"),0,2)));
    assertTrue(writable(open("./c.txt","w")));
    // The reused answer started no second prompt.
    assertNull(shadowOf(app).getNextStartedActivity());
    assertEquals(-1,rules("./c.txt"));
    // read only granted to a read is saved as "at least read"
    asked(() -> open("./c.txt","r"),1,1);
    assertEquals(ParanoidDatabase.RULE_ALLOW_AT_LEAST_READ,rules("./c.txt"));
    // a prompt closed unanswered denies, and saves nothing
    deniedWhenAsked("./d.txt",-1);
    assertEquals(-1,rules("./d.txt"));
    // deny for all files of this app
    deniedWhenAsked("./aXb.txt",2);
    // The app-wide deny is saved without a file, so a lookup for any name, even a file that
    // doesn't exist, finds it.
    assertEquals(ParanoidDatabase.RULE_DENY,rules("./any.txt"));
  }

  @Test
  public void rulesScreenListsAndRemovesRules() {
    // Rules shown on the screen: an app-wide deny for the installed package, listed by its label,
    // and a rule for an uninstalled package, listed by its name with the file unescaped.
    rule(null,ParanoidDatabase.RULE_DENY);
    ContentValues cv=new ContentValues();
    cv.put(ParanoidDatabase.COLUMN_PKG,"com.example.gone");
    cv.put(ParanoidDatabase.COLUMN_FILE,"./a$_b.txt");
    cv.put(ParanoidDatabase.COLUMN_RULE,ParanoidDatabase.RULE_ALLOW_AT_LEAST_READ);
    app.pdb.getWritableDatabase().insert(ParanoidDatabase.TABLE_RULES,null,cv);
    ListView lv=Robolectric.buildActivity(ParanoidRulesActivity.class).setup().get().getListView();
    assertEquals("ALL FILES Viewer DENY ACCESS",((TextView)lv.getAdapter().getView(0,null,lv)).getText().toString());
    assertEquals("./a_b.txt com.example.gone ALLOW READ ACCESS",((TextView)lv.getAdapter().getView(1,null,lv)).getText().toString());
    // the prompt saves a rule while this screen is open
    Intent prompt=new Intent().putExtra(ParanoidActivity.EXTRA_DOCID,"./c.txt").putExtra(ParanoidActivity.EXTRA_CALLING_PKG,OTHER);
    // Answering full access for this file adds a third rule while the list is on screen.
    answer(Robolectric.buildActivity(ParanoidActivity.class,prompt).setup().get(),0,1);
    // Each pass removes the first row through its confirmation dialog, then idles the looper so
    // the deletion and the refreshed list land; the counts 2, 1, 0 show that the prompt's rule had
    // appeared in the list.
    for (int left=2;left>=0;left--) {
      shadowOf(lv).performItemClick(0);
      ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(left,lv.getAdapter().getCount());
    }
    assertEquals(-1,rules("./a_b.txt"));
    // Once no rules are left, the list's empty view is shown with its message.
    assertEquals(View.VISIBLE,lv.getEmptyView().getVisibility());
    assertEquals("There are no rules to display.",((TextView)lv.getEmptyView()).getText().toString());
  }
}
