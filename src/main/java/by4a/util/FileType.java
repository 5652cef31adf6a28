/*
 * Maps between file names, extensions and MIME types using the platform's MimeTypeMap, and can
 * fall back to a made-up application/x- type on request. It can also record a custom type by
 * writing two Settings.System entries under the key prefixes from FileTypeApi.
 */
package by4a.util;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import java.security.InvalidParameterException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileType {

	private static MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
	
	public static String mimeForExtension(Context c, String extension) {
		return mimeTypeMap.getMimeTypeFromExtension(extension);
	}
	public static String mimeForExtensionOrDefault(Context c, String extension) {
		String ret = mimeForExtension(c, extension);
		return ret == null ? defaultMime(extension) : ret;
	}
	public static String mimeForExtensionOrDefault(Context c, String extension, String defaultMime) {
		String ret = mimeForExtension(c, extension);
		return ret == null ? defaultMime : ret;
	}
	public static String mimeForFilename(Context c, String filename) {
		return mimeForExtension(c, extensionFromFilename(c, filename));
	}
	public static String mimeForFilenameOrDefault(Context c, String filename) {
		String extension = extensionFromFilename(c, filename);
		String ret = mimeForExtension(c, extension);
		return ret == null ? defaultMime(extension) : ret;
	}
	public static String mimeForFilenameOrDefault(Context c, String filename, String defaultMime) {
		String ret = mimeForFilename(c, filename);
		return ret == null ? defaultMime : ret;
	}
	/**
	 * "XYZ" gives "application/x-xyz". A null or empty extension gives null, so the OrDefault
	 * variants can still return null.
	 */
	private static String defaultMime(String extension) {
		if(extension == null || extension.length() == 0)
			return null;
		return "application/x-" + extension.toLowerCase();
	}
	public static String extensionForMime(Context c, String mime) {
		return mimeTypeMap.getExtensionFromMimeType(mime);
	}
	/**
	 * The path up to the last slash is dropped first, so a dot in a folder name is ignored.
	 * "/a.b/c" gives "", "/x/b.tar.gz" gives "gz", and ".bashrc" gives "bashrc".
	 */
	public static String extensionFromFilename(Context c, String filename) {
		int leftbound = filename.lastIndexOf('/');
		if(leftbound >= 0)
			filename = filename.substring(leftbound + 1);
		
		int lastDot = filename.lastIndexOf('.');
		return lastDot >= 0 ? filename.substring(lastDot + 1) : "";
	}
	
	/**
	 * Writing Settings.System needs the WRITE_SETTINGS grant; without it the platform throws. For
	 * mime text/plain, extension txt and priority 5, this stores by4a.ext.txt as text/plain. It
	 * also stores by4a.mime.text.plain as txt, the app's package name and 5, separated by spaces;
	 * the slash becomes a dot in that key.
	 */
	public static void registerSimpleFileType(Context context, String mime, String extension, int priority) {
		Matcher m = pattern_mime.matcher(mime);
		if(!m.matches())
			throw new InvalidParameterException("Invalid mime string");
		
		final ContentResolver cr = context.getContentResolver();
		Settings.System.putString(cr, FileTypeApi.KEY_PREFIX_EXT_INFO + extension, mime);
		Settings.System.putString(cr, FileTypeApi.KEY_PREFIX_MIME_INFO + m.group(1) + '.' + m.group(2),
													extension + ' ' + context.getPackageName() + ' ' + priority);
	}
	/**
	 * Only lower-case type and subtype are accepted; upper-case input is rejected.
	 */
	public static final Pattern pattern_mime = Pattern.compile("^([0-9a-z+.-]+)/([0-9a-z+.-]+)$");

}
