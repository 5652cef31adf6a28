/*
 * Key prefixes for the Settings.System entries that FileType.registerSimpleFileType writes.
 */
package by4a.util;

public class FileTypeApi {

	private FileTypeApi() {}
	
	public static final String KEY_PREFIX_MIME_INFO = "by4a.mime.";
	public static final String KEY_PREFIX_EXT_INFO = "by4a.ext.";

}
