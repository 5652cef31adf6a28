/*
 * Exercises the app's documents provider through a Robolectric ContentResolver, in the way the
 * system picker uses it: the root row, then creating, listing, opening, renaming and deleting
 * documents, search operators, thumbnails, MIME types, tree confinement and the shell-access
 * switch. Document ids are paths from the root id ".", such as "./dir/a.pdf". The write helper
 * puts bytes directly into the file under the app's files directory, without going through the
 * provider, which shows that an id names a file there. The remaining helpers build URIs, create
 * documents and read one cursor column.
 */
package by4a.lsecstor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DocumentsProviderTest {
  /**
   * Authority of the documents provider, used to build every URI in these tests; the root it lists
   * has root id "r" and document id ".".
   */
  static final String AUTH="by4a.lsecstor";
  Application app;
  ContentResolver cr;

  @Before
  public void setUp() {
    app=(Application)RuntimeEnvironment.getApplication();
    cr=app.getContentResolver();
  }

  /**
   * Turns a document id such as "./notes.txt" into a document URI under AUTH; FileWallTest also
   * uses it.
   */
  static Uri doc(String id) {
    return DocumentsContract.buildDocumentUri(AUTH,id);
  }

  /**
   * Returns the id the provider actually gave the new document, which can differ from the
   * requested name by an added extension or "_", so tests compare this id and not the name they
   * passed.
   */
  String create(String parent,String mime,String name) throws Exception {
    return DocumentsContract.getDocumentId(DocumentsContract.createDocument(cr,doc(parent),mime,name));
  }

  /**
   * Writes bytes straight to disk, bypassing the provider: new File(filesDir,"./Report.pdf")
   * resolves to Report.pdf inside the files directory, because "." is the current-directory
   * segment.
   */
  void write(String id,byte[] data) throws IOException {
    try (FileOutputStream out=new FileOutputStream(new File(app.getFilesDir(),id))) {
      out.write(data);
    }
  }

  /**
   * Reads the named column from every remaining row and then closes the cursor, so a caller can't
   * read the cursor afterwards.
   */
  static List<String> column(Cursor c,String name) {
    List<String> l=new ArrayList<>();
    while (c.moveToNext()) l.add(c.getString(c.getColumnIndexOrThrow(name)));
    c.close();
    return l;
  }

  @Test
  public void rootsListSecureStorage() {
    Cursor c=cr.query(DocumentsContract.buildRootsUri(AUTH),null,null,null);
    assertEquals(1,c.getCount());
    c.moveToFirst();
    assertEquals("Secure Storage",c.getString(c.getColumnIndex(Root.COLUMN_TITLE)));
    assertEquals("r",c.getString(c.getColumnIndex(Root.COLUMN_ROOT_ID)));
    assertEquals(".",c.getString(c.getColumnIndex(Root.COLUMN_DOCUMENT_ID)));
    assertEquals(R.mipmap.ic_launcher,c.getInt(c.getColumnIndex(Root.COLUMN_ICON)));
    int flags=c.getInt(c.getColumnIndex(Root.COLUMN_FLAGS));
    // Masks the flags so only these three bits are checked; the root may set other bits too.
    assertEquals(Root.FLAG_SUPPORTS_CREATE|Root.FLAG_SUPPORTS_SEARCH|Root.FLAG_SUPPORTS_IS_CHILD,
        flags&(Root.FLAG_SUPPORTS_CREATE|Root.FLAG_SUPPORTS_SEARCH|Root.FLAG_SUPPORTS_IS_CHILD));
    // The custom column by4a_root_flags must hold the same value as the standard flags column.
    assertEquals(flags,c.getInt(c.getColumnIndex("by4a_root_flags")));
    // The custom by4a_flags column is compared with a fixed constant.
    assertEquals(0x100200001425L,c.getLong(c.getColumnIndex("by4a_flags")));
    c.close();
    c=cr.query(doc("."),null,null,null);
    c.moveToFirst();
    assertEquals(Document.MIME_TYPE_DIR,c.getString(c.getColumnIndex(Document.COLUMN_MIME_TYPE)));
    // Root.COLUMN_FLAGS and Document.COLUMN_FLAGS are both "flags", so this reads the root
    // document's flags and requires the two root-only bit values to be clear there.
    assertEquals(0,c.getInt(c.getColumnIndex(Root.COLUMN_FLAGS))&(Root.FLAG_SUPPORTS_CREATE|Root.FLAG_SUPPORTS_IS_CHILD));
    c.close();
  }

  @Test
  public void createBrowseOpenRenameDelete() throws Exception {
    // A text/plain name without an extension gets ".txt"; "notes.txt" then clashes with that file,
    // so "_" goes in before the extension, giving "./notes_.txt". Folders get no extension, so a
    // second "dir" becomes "dir_".
    assertEquals("./notes.txt",create(".","text/plain","notes"));
    assertEquals("./notes_.txt",create(".","text/plain","notes.txt"));
    assertEquals("./dir",create(".",Document.MIME_TYPE_DIR,"dir"));
    assertEquals("./dir_",create(".",Document.MIME_TYPE_DIR,"dir"));
    assertEquals("./dir/a.pdf",create("./dir","application/pdf","a"));
    // a folder that can't be made, its name too long, fails instead of retrying forever
    String tooLong=new String(new char[300]).replace('\0','d');
    try {
      // The create runs on its own thread and waits at most 5 seconds: if the provider kept
      // retrying, a TimeoutException would escape and fail the test, while a provider error
      // arrives as an ExecutionException.
      Executors.newSingleThreadExecutor().submit(() -> create(".",Document.MIME_TYPE_DIR,tooLong)).get(5,TimeUnit.SECONDS);
      fail("the folder can't be made");
    } catch (ExecutionException expected) {}

    Uri children=DocumentsContract.buildChildDocumentsUri(AUTH,".");
    Cursor c=cr.query(children,null,null,null);
    // The listing registers the folder's children URI for notifications, so observers of that
    // folder see changes.
    assertEquals(children,c.getNotificationUri());
    assertEquals(Arrays.asList("dir","dir_","notes.txt","notes_.txt"),sorted(column(c,Document.COLUMN_DISPLAY_NAME)));
    c=cr.query(doc("./dir/a.pdf"),null,null,null);
    assertTrue(c.moveToFirst());
    assertEquals("application/pdf",c.getString(c.getColumnIndex(Document.COLUMN_MIME_TYPE)));
    assertTrue((c.getInt(c.getColumnIndex(Document.COLUMN_FLAGS))&Document.FLAG_SUPPORTS_RENAME)!=0);
    // by4a_parents is expected to be the character with code 5 followed by the parent's id
    // "./dir".
    assertEquals((char)5+"./dir",c.getString(c.getColumnIndex("by4a_parents")));
    c.close();

    // open: write, read back, raw prefix; a read stays read-only while the file-wall is off
    try (ParcelFileDescriptor w=cr.openFileDescriptor(doc("./notes.txt"),"w");
         FileOutputStream out=new FileOutputStream(w.getFileDescriptor())) {
      out.write("hello".getBytes());
    }
    // The "by4a_raw_r" mode carries the raw prefix; the file-wall's "paranoid" setting is never
    // turned on in this test.
    try (ParcelFileDescriptor r=cr.openFileDescriptor(doc("./notes.txt"),"by4a_raw_r")) {
      assertEquals("hello",new String(new FileInputStream(r.getFileDescriptor()).readAllBytes()));
      // A write through the read-only descriptor must throw an IOException.
      try (FileOutputStream out=new FileOutputStream(r.getFileDescriptor())) {
        out.write(1);
        fail("a read is read-only");
      } catch (IOException expected) {}
    }

    // rename keeps the type's extension, a clash adds "_", the folder is notified
    shadowOf(cr).getNotifiedUris().clear();
    Uri renamed=DocumentsContract.renameDocument(cr,doc("./notes.txt"),"todo");
    assertEquals("./todo.txt",DocumentsContract.getDocumentId(renamed));
    assertEquals("text/plain",cr.getType(renamed));
    assertEquals(children,shadowOf(cr).getNotifiedUris().get(0).uri);
    assertEquals("./todo_.txt",DocumentsContract.getDocumentId(DocumentsContract.renameDocument(cr,doc("./notes_.txt"),"todo.txt")));

    // delete a file, a whole folder; the root is refused
    assertTrue(DocumentsContract.deleteDocument(cr,doc("./todo.txt")));
    // Deleting a folder also deletes the files in it; the check looks at the disk directly.
    assertTrue(DocumentsContract.deleteDocument(cr,doc("./dir")));
    assertFalse(new File(app.getFilesDir(),"dir").exists());
    try {
      // Deleting the root must throw; any RuntimeException is accepted.
      DocumentsContract.deleteDocument(cr,doc("."));
      fail("the root is refused");
    } catch (RuntimeException expected) {}
    c=cr.query(children,null,null,null);
    assertEquals(Arrays.asList("dir_","todo_.txt"),sorted(column(c,Document.COLUMN_DISPLAY_NAME)));
  }

  /**
   * Sorts the list in place by natural order (a null comparator) and returns it, so the order the
   * provider lists rows in can't affect the assertions.
   */
  static List<String> sorted(List<String> l) {
    l.sort(null);
    return l;
  }

  Cursor search(String q) {
    Bundle args=new Bundle();
    args.putString(DocumentsContract.QUERY_ARG_DISPLAY_NAME,q);
    // The query goes both into the search URI for root "r" and into the QUERY_ARG_DISPLAY_NAME
    // argument.
    return cr.query(DocumentsContract.buildSearchDocumentsUri(AUTH,"r",q),null,args,null);
  }

  List<String> found(String q) {
    List<String> l=column(search(q),Document.COLUMN_DISPLAY_NAME);
    l.removeIf(n -> !n.contains("."));   // folders' sizes differ between file systems
    return sorted(l);
  }

  @Test
  public void searchWordsExtensionsAndSizes() throws Exception {
    // File sizes are 30, 3000 and 1500 bytes; the size: cases below rely on these numbers.
    write("./Report.pdf",new byte[30]);
    write("./SCAN.PDF",new byte[3000]);
    create(".",Document.MIME_TYPE_DIR,"sub");
    write("./sub/notes.txt",new byte[1500]);

    // A plain word matches names: only Report.pdf contains "Report".
    assertEquals(Arrays.asList("Report.pdf"),found("Report"));
    // ext: ignores case: "SCAN.PDF" matches ext:pdf.
    assertEquals(Arrays.asList("Report.pdf","SCAN.PDF"),found("ext:pdf"));
    // Terms combine: both files are PDFs, but only the 3000-byte one is above 2k.
    assertEquals(Arrays.asList("SCAN.PDF"),found("ext:pdf size:>2k"));
    // The uppercase K works too: the 30-byte and 1500-byte files are below 2K, and the 3000-byte
    // file is not.
    assertEquals(Arrays.asList("Report.pdf","notes.txt"),found("size:<2K"));
    // A bare number matches the 30-byte file only.
    assertEquals(Arrays.asList("Report.pdf"),found("size:30"));
    assertEquals(Arrays.asList("SCAN.PDF"),found("size:3k"));
    // An unknown operator matches no file.
    assertEquals(Arrays.asList(),found("foo:bar"));

    Cursor c=search("report");
    // A search that is understood reports the supported operators in the "info" extra.
    assertEquals("Supported search operators\nsize: ext:",c.getExtras().getString("info"));
    // A size: with no value or a value that is not a number returns no rows and puts an
    // explanation with examples in the "error" extra.
    for (String bad : new String[]{"size:","size:abc"}) {
      c=search(bad);
      assertEquals(0,c.getCount());
      assertEquals("Your size: query could not be understood\nGood examples:  size:100  size:>20K  size:<1G",c.getExtras().getString("error"));
    }
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void thumbnailsForThePickerUnlessSwitchedOff() throws Exception {
    // NATIVE graphics mode makes the PNG encoding and the thumbnail decoding real.
    Bitmap b=Bitmap.createBitmap(64,64,Bitmap.Config.ARGB_8888);
    try (FileOutputStream out=new FileOutputStream(new File(app.getFilesDir(),"pic.png"))) {
      b.compress(Bitmap.CompressFormat.PNG,100,out);
    }
    // The permission is granted so the thumbnail request is made as the system picker would make
    // it.
    shadowOf(app).grantPermissions("android.permission.MANAGE_DOCUMENTS");
    Bitmap thumb=DocumentsContract.getDocumentThumbnail(cr,doc("./pic.png"),new Point(32,32),null);
    assertNotNull(thumb);
    // commit() is synchronous, so the provider sees "thumbs" switched off before the next request,
    // which must then return null.
    app.prefs.edit().putBoolean("thumbs",false).commit();
    Bundle opts=new Bundle();
    opts.putParcelable(ContentResolver.EXTRA_SIZE,new Point(32,32));
    assertNull(cr.openTypedAssetFileDescriptor(doc("./pic.png"),"image/*",opts));
  }

  @Test
  public void typesAndTreeQuestions() throws Exception {
    // Builds dir/sub/a.txt and b.txt at the root; the ".txt" comes from the MIME type.
    create(".",Document.MIME_TYPE_DIR,"dir");
    create("./dir",Document.MIME_TYPE_DIR,"sub");
    create("./dir/sub","text/plain","a");
    create(".","text/plain","b");
    assertEquals("text/plain",cr.getType(doc("./dir/sub/a.txt")));
    assertEquals(Document.MIME_TYPE_DIR,cr.getType(doc("./dir")));
    assertArrayEquals(new String[]{"text/plain"},cr.getStreamTypes(doc("./b.txt"),"text/*"));
    assertNull(cr.getStreamTypes(doc("./b.txt"),"image/*"));

    // A tree URI rooted at "./dir": documents below it can be queried, and an id outside it throws
    // SecurityException.
    Uri tree=DocumentsContract.buildTreeDocumentUri(AUTH,"./dir");
    Cursor c=cr.query(DocumentsContract.buildDocumentUriUsingTree(tree,"./dir/sub/a.txt"),null,null,null);
    assertEquals(1,c.getCount());
    c.close();
    try {
      cr.query(DocumentsContract.buildDocumentUriUsingTree(tree,"./b.txt"),null,null,null);
      fail("./b.txt is outside the tree");
    } catch (SecurityException expected) {}
    // The path runs from the tree root down to the document, both ends included.
    DocumentsContract.Path p=DocumentsContract.findDocumentPath(cr,DocumentsContract.buildDocumentUriUsingTree(tree,"./dir/sub/a.txt"));
    assertEquals(Arrays.asList("./dir","./dir/sub","./dir/sub/a.txt"),p.getPath());
  }

  @Test
  public void shellAccessFollowsTheSetting() {
    // Takes the provider object itself so its path permissions can be read right after each
    // preference change.
    SecureDocumentsProvider p=(SecureDocumentsProvider)cr.acquireContentProviderClient(AUTH).getLocalContentProvider();
    assertNull(p.getPathPermissions());
    app.prefs.edit().putBoolean("shellacc",true).commit();
    // With "shellacc" on, the first path permission requires android.permission.DUMP to read; with
    // it off there are none.
    assertEquals("android.permission.DUMP",p.getPathPermissions()[0].getReadPermission());
    app.prefs.edit().putBoolean("shellacc",false).commit();
    assertNull(p.getPathPermissions());
  }
}
