/*
 * Base for document providers that routes both the document type query and the stream type query
 * through one abstract type lookup, and offers a helper that announces a change in a folder's
 * contents.
 */
package by4a.util;

import android.content.ClipDescription;
import android.content.ContentResolver;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.util.Log;

public abstract class DocumentsProviderBase extends DocumentsProvider {
	
	/**
	 * Notifies observers of the folder's children URI without requesting a network sync; the URI
	 * is also logged at error level.
	 */
	protected static void notifyDirectoryChange(ContentResolver cr, String authority, String file_id) {
		Uri uri = DocumentsContract.buildChildDocumentsUri(authority, file_id);
		Log.e("notifyDirectoryChange", uri.toString());
		cr.notifyChange(uri, null, false);
	}
	
	@Override
	public String getDocumentType(String documentId) {
		return getDocumentTypeInternal(documentId);
	}
	
	protected abstract String getDocumentTypeInternal(String file_id);
	
	@Override
	public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
		String mime_type = getDocumentTypeInternal(DocumentsContract.getDocumentId(uri));
		return ClipDescription.compareMimeTypes(mime_type, mimeTypeFilter) ? new String[] {mime_type} : null;
	}

}
