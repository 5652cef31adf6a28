/*
 * Tests SendActivity, which receives ACTION_SEND and copies the shared stream into the app's files
 * directory, shows a toast and notifies the root folder's children URI. Content that starts with a
 * PDF header is stored as a PDF whatever type the intent gives; otherwise the intent's type
 * decides, and a matching extension is added to the name.
 */
package by4a.lsecstor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
  Application app=(Application)RuntimeEnvironment.getApplication();

  /**
   * Checks that a SEND intent of this type, limited to this package, resolves to SendActivity,
   * then runs the activity with it.
   */
  private void share(Uri uri,String type) {
    Intent send=new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM,uri);
    assertEquals(SendActivity.class.getName(),app.getPackageManager().resolveActivity(send.setPackage(app.getPackageName()),0).activityInfo.name);
    Robolectric.buildActivity(SendActivity.class,send).setup();
  }

  @Test
  public void sharedFileIsSavedIntoTheStore() throws Exception {
    byte[] pdf=new byte[10000];
    // The data starts with "%PDF-1.4" followed by zeros; it is shared as application/octet-stream
    // but must be stored as application/pdf.
    System.arraycopy("%PDF-1.4".getBytes(),0,pdf,0,8);
    File shared=new File(app.getCacheDir(),"doc.pdf");
    Files.write(shared.toPath(),pdf);
    share(Uri.fromFile(shared),"application/octet-stream");
    assertEquals("Saved \"doc.pdf\" to secure storage",ShadowToast.getTextOfLatestToast());
    assertArrayEquals(pdf,Files.readAllBytes(new File(app.getFilesDir(),"doc.pdf").toPath()));
    assertEquals("application/pdf",app.getContentResolver().getType(DocumentsContract.buildDocumentUri("by4a.lsecstor","./doc.pdf")));
    // The first notification is for the root folder's children, so a listing of the root
    // refreshes.
    assertEquals(DocumentsContract.buildChildDocumentsUri("by4a.lsecstor","."),shadowOf(app.getContentResolver()).getNotifiedUris().get(0).uri);

    // no PDF header: the intent's type decides
    File fake=new File(app.getCacheDir(),"fake.pdf");
    Files.write(fake.toPath(),"plain".getBytes());
    share(Uri.fromFile(fake),"text/plain");
    // The name ends in ".pdf" but the content is text/plain, so ".txt" is added to the saved name.
    assertEquals("Saved \"fake.pdf.txt\" to secure storage",ShadowToast.getTextOfLatestToast());
    assertTrue(new File(app.getFilesDir(),"fake.pdf.txt").exists());
  }

  @Test
  public void unreadableStreamSaysSo() {
    // A file that doesn't exist can't be read, so the error toast is shown.
    share(Uri.fromFile(new File(app.getCacheDir(),"missing.txt")),"text/plain");
    assertEquals("An error occurred while saving to secure storage",ShadowToast.getTextOfLatestToast());
  }
}
