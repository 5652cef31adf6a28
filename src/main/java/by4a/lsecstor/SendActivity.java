/*
 * Saves a shared stream into the app's files directory as a new top-level document, then closes.
 * It copies the content to a file named by SecureDocumentsProvider.createDocumentInternal and
 * shows a toast reporting success or failure.
 */
package by4a.lsecstor;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SendActivity extends Activity
{
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        InputStream input = null;
        OutputStream output = null;
        try {
            ContentResolver contentResolver = getContentResolver();
            Intent intent = getIntent();
            Log.e("SendActivity", intent.toString());
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // The last segment of the shared URI's path becomes the requested display name.
            input = contentResolver.openInputStream(uri);
            List<String> l = uri.getPathSegments();
            String name = l.get(l.size() - 1);
            File filesDir = getFilesDir();
            byte[] header = new byte[4096];
            // The first chunk of up to 4096 bytes is read before the document is created, so the
            // type can be judged from the content.
            int count = input.read(header);
            // A ".pdf" name whose content starts with "%PDF" is typed application/pdf; any other
            // stream keeps the type from the intent.
            String mimeType = name.endsWith(".pdf") &&
                    header[0] == '%' && header[1] == 'P' && header[2] == 'D' && header[3] == 'F'?
                    "application/pdf" : intent.getType();
            // The returned id has the form "./name", possibly with "_" suffixes; substring(2)
            // below removes "./" for the message.
            name = SecureDocumentsProvider.createDocumentInternal(this, ".", mimeType, name, filesDir);
            output = new FileOutputStream(new File(filesDir, name));
            // The buffered first chunk is written before the rest, and an empty stream leaves an
            // empty file.
            if (count != -1) {
                output.write(header, 0, count);
                while ((count = input.read(header)) != -1) {
                    output.write(header, 0, count);
                }
            }
            input.close();
            output.close();
            Toast.makeText(this,
                    "Saved \"" + name.substring(2) + "\" to secure storage",
                        Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            t.printStackTrace();
            // A failed copy still releases its streams.
            if (input != null) try { input.close(); } catch (IOException ign) {}
            if (output != null) try { output.close(); } catch (IOException ign) {}
            Toast.makeText(this,
                    "An error occurred while saving to secure storage",
                        Toast.LENGTH_LONG).show();
        }
        // The activity has no UI of its own and closes whether or not the save succeeded.
        finish();
    }
}
