/*
 * Tests FileType lookups against the Robolectric application context. It also checks registration
 * by reading back the Settings.System entries that registration writes.
 */
package by4a.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.InvalidParameterException;

@RunWith(RobolectricTestRunner.class)
public class FileTypeTest {
  Context c=RuntimeEnvironment.getApplication();

  @Test
  public void lookUps() {
    assertEquals("application/pdf",FileType.mimeForFilename(c,"a/b.c/report.pdf"));
    assertEquals("pdf",FileType.extensionFromFilename(c,"a/b.c/report.pdf"));
    // The dot in the directory "a.d" does not count as an extension, so the result is empty.
    assertEquals("",FileType.extensionFromFilename(c,"a.d/README"));
    assertEquals("txt",FileType.extensionForMime(c,"text/plain"));
    // An unknown upper-case extension falls back to an "application/x-" type built from the
    // lower-cased extension.
    assertEquals("application/x-zzq",FileType.mimeForFilenameOrDefault(c,"x.ZZQ"));
    assertNull(FileType.mimeForFilenameOrDefault(c,"README"));
    // An explicit default replaces the synthesized x- type.
    assertEquals("application/octet-stream",FileType.mimeForFilenameOrDefault(c,"x.zzq","application/octet-stream"));
  }

  @Test
  public void registerSimpleFileType() {
    FileType.registerSimpleFileType(c,"application/vnd.by4a+x","b4x",5);
    assertEquals("application/vnd.by4a+x",Settings.System.getString(c.getContentResolver(),"by4a.ext.b4x"));
    // The slash becomes a dot in the key, and the value joins extension, package and number with
    // spaces.
    assertEquals("b4x by4a.lsecstor 5",Settings.System.getString(c.getContentResolver(),"by4a.mime.application.vnd.by4a+x"));
    try {
      FileType.registerSimpleFileType(c,"Text/Plain","t",1);
      fail("malformed mime type");
    } catch (InvalidParameterException expected) {}
    // A rejected mixed-case type leaves no extension entry behind.
    assertNull(Settings.System.getString(c.getContentResolver(),"by4a.ext.t"));
  }
}
