/*
 * Constants for an extended document protocol: extra cursor column names, bit flags, mode-string
 * prefixes and method names. The class cannot be instantiated.
 */
package by4a.util;

public class DocumentsApi {

	private DocumentsApi() {}

	// Informational columns
	public static final String COLUMN_ENUMERATOR = "by4a_enum";
	public static final String COLUMN_PATH = "by4a_path";
	public static final String COLUMN_ROOT_FLAGS = "by4a_root_flags";
	public static final String COLUMN_PARENTS = "by4a_parents";
	public static final String COLUMN_4A_FLAGS = "by4a_flags";

	// Descendants are files and sub-folders
	public static final long FLAG_FINITE_DESCENDANTS = 0x1;
	/**
	 * Each property has one bit for yes and a separate bit for no, so a value can have neither
	 * set.
	 */
	public static final long FLAG_INFINITE_DESCENDANTS = 0x2;
	public static final long FLAG_IS_ROOT = 0x4;
	public static final long FLAG_ISNT_ROOT = 0x8;
	public static final long FLAG_HAS_PARENT = 0x10;
	public static final long FLAG_HASNT_PARENT = 0x20;

	/**
	 * Every flag in this class is a distinct single bit, so any of them can be combined with
	 * bitwise OR in one long.
	 */
	public static final long FLAG_CAN_HAVE_CHILDREN = 0x400;
	public static final long FLAG_CANT_HAVE_CHILDREN = 0x800;
	public static final long FLAG_CAN_CREATE_CHILDREN = 0x1000;
	public static final long FLAG_CANT_CREATE_CHILDREN = 0x2000;

	public static final long FLAG_HAS_CHILDREN = 0x100;
	public static final long FLAG_HASNT_CHILDREN = 0x200;
	
	// cryptography
	public static final long FLAG_IS_ENCRYPTED = 0x4000000000000000L;
	/**
	 * This is the sign bit, so a value carrying it is negative; test it with a mask, not by
	 * comparing with zero.
	 */
	public static final long FLAG_ISNT_ENCRYPTED = 0x8000000000000000L;
	
	// Provider features
	public static final long FLAG_PROVIDER_SUPPORTS_RAW_ACCESS = 0x200000000L;
	/**
	 * Provider feature bits sit above bit 31 and need long arithmetic; an int mask would drop
	 * them.
	 */
	public static final long FLAG_PROVIDER_SUPPORTS_STREAM_CONTROL = 0x100000000L;
	public static final long FLAG_PROVIDER_HAS_UI = 0x100000000000L;
	public static final long FLAG_PROVIDER_EXTENDED_PROTOCOL = 0x200000000000L;
	public static final long FLAG_PROVIDER_CAN_MOVECOPY_INTERNAL = 0x400000000000L;
	public static final long FLAG_PROVIDER_CAN_MOVECOPY_EXTERNAL = 0x800000000000L;

	/**
	 * These child-capability bits are private, so code outside this class cannot name them.
	 */
	private static final long FLAG_HAS_UNWRITEABLE_CHILDREN = 0x20000;
	private static final long FLAG_HAS_WRITEABLE_CHILDREN = 0x10000;
	private static final long FLAG_HAS_DELETEABLE_CHILDREN = 0x100000;
	private static final long FLAG_HAS_UNDELETEABLE_CHILDREN = 0x200000;
	private static final long FLAG_HAS_RENAMEABLE_CHILDREN = 0x40000;
	private static final long FLAG_HAS_UNRENAMEABLE_CHILDREN = 0x80000;
	private static final long FLAG_HAS_PREVIEWABLE_CHILDREN = 0x400000;
	private static final long FLAG_HAS_UNPREVIEWABLE_CHILDREN = 0x800000;

	public static final String MODE_PREFIX_RAW = "by4a_raw_";
	public static final String MODE_PREFIX_STREAM_CONTROL = "by4a_stream_";

	public static final String METHOD_REMOTE_UI = "by4a_remote_ui";
	public static final String METHOD_MOVECOPY = "by4a_movecopy";
	public static final String METHOD_EXTENDED_OP = "by4a_ex";

}
