/*
 * Serves the app's private files directory as one document-provider root, where each document id
 * is a path relative to that directory that starts with "." and is checked by validateDocPath.
 * Queries fill MatrixCursor rows: queryRoot builds the root row and querySingleDocument builds
 * every other row. Create, rename and delete change files directly, then notify the parent
 * directory so listings refresh. Opening, renaming and deleting pass through validateParanoia,
 * which uses stored per-caller rules and short-lived cached decisions. onCreate must run before
 * anything else, because it sets root and the cache.
 */
package by4a.lsecstor;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PathPermission;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.util.Log;

import by4a.lsecstor.search.Filter;
import by4a.lsecstor.search.SearchBuilder;
import by4a.util.DocumentsApi;
import by4a.util.DocumentsProviderBase;
import by4a.util.FileType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class SecureDocumentsProvider extends DocumentsProviderBase
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String AUTHORITY = "by4a.lsecstor";

    /**
     * Only root id this provider reports; findDocumentPath also uses it when it builds paths.
     */
    private static final String ROOT_ROOT_ID = "r";

    private static final String ROOT_TITLE = "Secure Storage";

    /**
     * Id of the top directory; resolved against root, so every other id has the form "./name" or
     * "./dir/name".
     */
    private static final String ROOT_DOCUMENT_ID = ".";

    /**
     * Full root capabilities; queryRoot removes create and is-child when it describes the root as
     * a single document.
     */
    private static final int root_flags = DocumentsContract.Root.FLAG_SUPPORTS_CREATE |
            DocumentsContract.Root.FLAG_LOCAL_ONLY |
            DocumentsContract.Root.FLAG_SUPPORTS_RECENTS |
            DocumentsContract.Root.FLAG_SUPPORTS_SEARCH |
            DocumentsContract.Root.FLAG_SUPPORTS_IS_CHILD;

    /**
     * Base directory for resolving every id; onCreate sets it to the context's files directory.
     */
    private File root;
    /**
     * Holds recent access decisions that validateParanoia reuses; created in onCreate.
     */
    private ParanoiaCache pc;

    /**
     * Default root column list, built on first use when a caller passes no projection and reused
     * afterwards.
     */
    private String[] def_root_proj;
    private String[] def_document_proj;

    /**
     * Path permissions read in onCreate; they are applied or withdrawn each time the shell-access
     * preference changes.
     */
    private PathPermission[] shellPathPerms;

    /**
     * single_root is true when the root is queried as a document through queryDocument and false
     * for the roots list. The result always has exactly one row.
     */
    public Cursor queryRoot(boolean single_root, String[] projection) {
        Log.d(single_root?"queryRoot":"queryRoots", Arrays.toString(projection));
        if (projection == null) {
            if (def_root_proj == null) {
                def_root_proj = new String[]{
                        Root.COLUMN_DOCUMENT_ID,
                        Root.COLUMN_ROOT_ID,
                        Root.COLUMN_TITLE,
                        Root.COLUMN_ICON,
                        Root.COLUMN_FLAGS,
                        Document.COLUMN_DISPLAY_NAME,
                        Root.COLUMN_MIME_TYPES,
                        Document.COLUMN_MIME_TYPE,
                        DocumentsApi.COLUMN_4A_FLAGS,
                        DocumentsApi.COLUMN_ROOT_FLAGS,
                };
            }
            projection = def_root_proj;
        }
        MatrixCursor result = new MatrixCursor(projection, 1);
        result.newRow()
                .add(Root.COLUMN_DOCUMENT_ID, ROOT_DOCUMENT_ID)
                .add(Root.COLUMN_ROOT_ID, ROOT_ROOT_ID)
                .add(Document.COLUMN_DISPLAY_NAME, ROOT_TITLE)
                .add(Root.COLUMN_TITLE, ROOT_TITLE)
                .add(Root.COLUMN_ICON, R.mipmap.ic_launcher)
                .add(Root.COLUMN_FLAGS, (single_root ? root_flags &
                        ~(Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD) : root_flags))
                .add(DocumentsApi.COLUMN_ROOT_FLAGS, root_flags)
                .add(DocumentsApi.COLUMN_4A_FLAGS, PROVIDER_FLAGS | DocumentsApi.FLAG_CAN_CREATE_CHILDREN |
                        DocumentsApi.FLAG_CAN_HAVE_CHILDREN | DocumentsApi.FLAG_HASNT_PARENT |
                        DocumentsApi.FLAG_IS_ROOT | DocumentsApi.FLAG_FINITE_DESCENDANTS)
                .add(Root.COLUMN_MIME_TYPES, "*/*")
                .add(Document.COLUMN_MIME_TYPE, DocumentsContract.Document.MIME_TYPE_DIR);
        return result;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Adds nothing; every call is handled by the base class.
        return super.call(method, arg, extras);
    }

    @Override
    public Cursor queryRoots(String[] projection) throws FileNotFoundException {
        return queryRoot(false, projection);
    }

    /**
     * Both ids must pass validateDocPath or a SecurityException is thrown. The trailing slash
     * stops prefix matches on sibling names: "./ab" is not a child of "./a" because it does not
     * start with "./a/".
     */
    @Override
    public boolean isChildDocument(String parent, String doc) {
        validateDocPath(parent);
        validateDocPath(doc);
        if (!parent.endsWith("/")) {
            parent = parent + "/";
        }
        return doc.startsWith(parent);
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public DocumentsContract.Path findDocumentPath(String parent, String child)
            throws FileNotFoundException {
        // A null parent means the path starts at the root document ".".
        validateDocPath(child);
        if (parent == null) {
            parent = ROOT_DOCUMENT_ID;
        } else {
            validateDocPath(parent);
        }

        List<String> a = new ArrayList<String>();
        a.add(parent);
        if (!parent.endsWith("/")) {
            parent += "/";
        }

        if (!child.startsWith(parent)) {
            throw new FileNotFoundException();
        }

        // Each later slash in child ends an ancestor id. For parent "./a" and child "./a/b/c", l
        // starts at 3 and the search finds the slash at 5. The result is ["./a", "./a/b",
        // "./a/b/c"].
        int l = parent.length() - 1;
        while ((l = child.indexOf('/', l + 1)) != -1) {
            a.add(child.substring(0, l));
        }
        a.add(child);
        Log.e("findDocumentPath", a.toString());
        return new DocumentsContract.Path(ROOT_ROOT_ID, a);
    }

    @Override
    public Cursor queryDocument(String id, String[] projection) throws FileNotFoundException {
        // The root id is answered with the root row; every other id is answered from the file it
        // names.
        if (ROOT_DOCUMENT_ID.equals(id)) {
            return queryRoot(true, projection);
        }
        Log.d("queryDoc!=Root", Arrays.toString(projection));
        // A null projection falls back to the cached default document columns.
        String[] proj = projection == null ? makeDocumentProjection() : projection;
        MatrixCursor result = new MatrixCursor(proj, 1);
        querySingleDocument(id, result);
        return result;
    }

    @Override
    protected String getDocumentTypeInternal(String id) {
        // Resolves the id against root, then uses the File-based overload.
        return getDocumentTypeInternal(new File(root, id), id);
    }

    /**
     * Directories report the directory MIME type. Other files are typed from the name in id, and
     * an unknown type falls back to application/octet-stream.
     */
    protected String getDocumentTypeInternal(File file, String id) {
        return
                file.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR :
                FileType.mimeForFilenameOrDefault(getContext(), id, "application/octet-stream");
    }

    private void querySingleDocument(String id, MatrixCursor result)
            throws FileNotFoundException {
        // Throws SecurityException for a malformed id and FileNotFoundException when no file
        // exists there. Only existing files get a row.
        validateDocPath(id);
        File file = new File(root, id);
        if (!file.exists()) {
            throw new FileNotFoundException();
        }
        boolean isDir = file.isDirectory();
        String mime_type = getDocumentTypeInternal(file, id);
        android.database.MatrixCursor.RowBuilder row = result.newRow();
        row
                .add(Document.COLUMN_DOCUMENT_ID, id)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, mime_type)
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE |
                                Document.FLAG_SUPPORTS_RENAME |
                                Document.FLAG_SUPPORTS_WRITE |
                                (isDir ? Document.FLAG_DIR_SUPPORTS_CREATE : 0) |
                                (mime_type.startsWith("image/") ? Document.FLAG_SUPPORTS_THUMBNAIL :
                                        0))
                .add(DocumentsApi.COLUMN_ROOT_FLAGS, root_flags)
                .add(DocumentsApi.COLUMN_4A_FLAGS, DocumentsApi.FLAG_ISNT_ENCRYPTED | PROVIDER_FLAGS |
                                DocumentsApi.FLAG_HAS_PARENT | DocumentsApi.FLAG_ISNT_ROOT |
                                (isDir ? DocumentsApi.FLAG_CAN_CREATE_CHILDREN |
                                        DocumentsApi.FLAG_CAN_HAVE_CHILDREN |
                                        DocumentsApi.FLAG_FINITE_DESCENDANTS :
                                        DocumentsApi.FLAG_CANT_CREATE_CHILDREN |
                                        DocumentsApi.FLAG_CANT_HAVE_CHILDREN |
                                        DocumentsApi.FLAG_HASNT_CHILDREN));
        // COLUMN_PARENTS: offset of the last separator as a char, followed by the parent id
        int sep = id.lastIndexOf('/', id.length() - 2);
        // A parent id can be encoded only when the offset fits in one char; otherwise the column
        // is left empty.
        if (sep <= Character.MAX_VALUE) {
            row.add(DocumentsApi.COLUMN_PARENTS, (char) sep + id.substring(0, sep));
        }
    }

    /**
     * Accepts "." or anything starting with "./", and rejects any string containing "..". For
     * example, "./a/../b", "./a..b" and "a/b" all throw SecurityException.
     */
    private static void validateDocPath(String path) {
        if (path == null || (!path.equals(".") && !path.startsWith("./")) || path.contains("..")) {
            throw new SecurityException();
        }
    }

    /**
     * Built on first use and reused; queryDocument, queryChildDocuments and querySearchDocuments
     * all share this list.
     */
    private String[] makeDocumentProjection() {
        if (def_document_proj == null) {
            def_document_proj = new String[]{
                    Document.COLUMN_DISPLAY_NAME,
                    Document.COLUMN_DOCUMENT_ID,
                    Document.COLUMN_FLAGS,
                    DocumentsApi.COLUMN_PARENTS,
                    Document.COLUMN_LAST_MODIFIED,
                    Document.COLUMN_MIME_TYPE,
                    Document.COLUMN_SIZE,
                    DocumentsApi.COLUMN_4A_FLAGS,
                    DocumentsApi.COLUMN_ROOT_FLAGS,
            };
        }
        return def_document_proj;
    }

    @Override
    public Cursor queryChildDocuments(String parent, String[] projection, String sortOrder)
            throws FileNotFoundException {
        validateDocPath(parent);

        Log.d("queryChildDocs", Arrays.toString(projection));
        String[] proj = projection == null ? makeDocumentProjection() : projection;
        File parent_f = new File(root, parent);
        Log.d("lsecstor", "document : " + parent_f.getAbsolutePath());
        // A missing directory is created, so it lists as empty instead of failing. list() still
        // returns null when the path is a plain file, which leads to FileNotFoundException.
        parent_f.mkdirs();
        String[] children = parent_f.list();
        if (children == null) {
            throw new FileNotFoundException();
        }
        MatrixCursor result = new MatrixCursor(proj, children.length);
        for (String child : children) {
            // Child ids are parent plus "/" plus the name: children of "." become "./name".
            querySingleDocument(parent + "/" + child, result);
        }
        // Ties the cursor to the parent's child-documents URI so that the notifyDirectoryChange
        // calls made by create, rename and delete refresh it.
        result.setNotificationUri(getContext().getContentResolver(),
                DocumentsContract.buildChildDocumentsUri(AUTHORITY, parent));
        return result;
    }

    /**
     * Callers without a package are identified only by uid, for example "Uid 10123". This string
     * is the caller key for rule lookups and the cache.
     */
    private String describeNonPackageCaller(int pid, int uid) {
        return "Uid " + uid;
    }

    private static final long PROVIDER_FLAGS =
            DocumentsApi.FLAG_PROVIDER_HAS_UI | DocumentsApi.FLAG_PROVIDER_SUPPORTS_RAW_ACCESS;

    /**
     * Returns true for read-write access and false for read-only, and throws SecurityException on
     * denial. With the filewall setting off, no rules are consulted: it returns false when create
     * is true, and true otherwise.
     */
    private boolean validateParanoia(String doc, boolean create) {
        Application app = (Application) getContext().getApplicationContext();

        if (!app.prefs.getBoolean(Policies.KEY_FILEWALL_SETTING, false)) {
            return !create;
        }

        String caller = getCallingPackage();
        if (caller == null) {
            caller = describeNonPackageCaller(
                Binder.getCallingPid(), Binder.getCallingUid());
        }

        // Looks up a stored rule for this caller and document; only the first matching row is
        // read.
        Cursor c = app.pdb.getReadableDatabase().query(ParanoidDatabase.TABLE_RULES,
                new String[] { ParanoidDatabase.COLUMN_RULE },
                ParanoidDatabase.WHERE_MATCH,
                new String[] { caller, doc },
                null, null, null);
        try {
            if (c.getCount() > 0) {
                c.moveToFirst();
                int access = c.getInt(0);
                if (access == ParanoidDatabase.RULE_DENY) {
                    throw new SecurityException();
                }
                // A matched rule that is not a denial never grants a create request.
                if (create) {
                    return false;
                }
                if (access == ParanoidDatabase.RULE_ALLOW_READ_WRITE) {
                    return true;
                }
                if (access == ParanoidDatabase.RULE_ALLOW_JUST_READ_ONLY) {
                    return false;
                }
            }
        } finally {
            c.close();
        }

        // With no rule, or a rule value not handled above, the decision comes from the cache,
        // keyed by caller, document and create.
        final String mk = ParanoiaCache.key(caller, doc, create);
        long milestone = SystemClock.elapsedRealtime() - 1500;
        ParanoiaCache.Entry e;

        // drop cached decisions older than 1.5 seconds
        while ((e = pc.get(mk)).time < milestone) {
            pc.remove(mk);
        }

        // A cached mode of 0 denies access, read-only mode limits access to reading, and any other
        // mode grants full access.
        if (e.allowed_mode == 0) {
            throw new SecurityException();
        }
        if (e.allowed_mode == ParcelFileDescriptor.MODE_READ_ONLY) {
            return false;
        }
        return true;
    }

    @Override
    public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        validateDocPath(id);
        int modeBits;
        // The raw-access prefix is removed so parseMode sees a plain mode such as "r" or "rw".
        if (mode.startsWith(DocumentsApi.MODE_PREFIX_RAW)) {
            modeBits = ParcelFileDescriptor.parseMode(mode.substring(DocumentsApi.MODE_PREFIX_RAW.length()));
        } else {
            modeBits = ParcelFileDescriptor.parseMode(mode);
        }
        // When validateParanoia returns false, the requested mode is reduced to read-only instead
        // of being refused. A denial surfaces as SecurityException.
        if (!validateParanoia(id, modeBits == ParcelFileDescriptor.MODE_READ_ONLY)) {
            modeBits = ParcelFileDescriptor.MODE_READ_ONLY;
        }
        return ParcelFileDescriptor.open(new File(root, id), modeBits);
    }

    @Override
    public AssetFileDescriptor openDocumentThumbnail(String id, Point prefSize,
                                                     CancellationSignal signal)
            throws FileNotFoundException {
        validateDocPath(id);
        // Callers holding MANAGE_DOCUMENTS get thumbnails unless the thumbnails preference is off,
        // in which case null is returned. Every other caller is checked by validateParanoia; its
        // result is ignored, but a denial still throws.
        if (getContext().checkCallingPermission(
                android.Manifest.permission.MANAGE_DOCUMENTS) == PackageManager.PERMISSION_GRANTED) {
            if (!((Application) getContext().getApplicationContext()).prefs
                    .getBoolean(Policies.KEY_THUMBS_SETTING, true)) {
                return null;
            }
        } else {
            validateParanoia(id, true);
        }
        try {
            ParcelFileDescriptor pfd =
                    ParcelFileDescriptor.open(new File(root, id), ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    @Override
    public void deleteDocument(String id) {
        validateDocPath(id);
        // Ids shorter than three characters are "." and "./", which name the root itself, so the
        // root can never be deleted.
        if (id.length() < 3) {
            throw new RuntimeException();
        }
        if (!validateParanoia(id, false)) {
            throw new SecurityException();
        }
        // The parent id is everything before the last slash: "./a/b" gives "./a".
        deleteDocumentUnchecked(id, id.substring(0, id.lastIndexOf('/')));
    }

    /**
     * Deletes depth-first, because File.delete cannot remove a directory that still has entries.
     * Each descendant's URI grants are revoked after it is removed, and the parent directory is
     * notified.
     */
    private void deleteDocumentUnchecked(String id, String parent_id) {
        File file = new File(root, id);
        String[] children = file.list();
        if (children != null) {
            for (String child : children) {
                String subdoc = id + "/" + child;
                deleteDocumentUnchecked(subdoc, id);
                Uri docuri = DocumentsContract.buildDocumentUri(AUTHORITY, subdoc);
                getContext().revokeUriPermission(docuri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION|
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        file.delete();
        notifyDirectoryChange(getContext().getContentResolver(), AUTHORITY, parent_id);
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) {
        return createDocumentInternal(getContext(), parentDocumentId, mimeType, displayName, root);
    }

    @Override
    public String renameDocument(String id, String name) throws FileNotFoundException {
        validateDocPath(id);
        // The slash position is taken now and used later to form the parent id of the new name.
        int slash = id.lastIndexOf('/');
        if (!validateParanoia(id, false)) {
            throw new SecurityException();
        }
        if (id.length() < 3) {
            throw new RuntimeException();
        }
        File file = new File(root, id);
        if (!file.exists()) {
            throw new FileNotFoundException();
        }
        File parent = file.getParentFile();

        Context context = getContext();
        // The current extension's MIME type guides prepareName, so a new name without a matching
        // extension keeps a default extension for that type.
        String ext = FileType.extensionFromFilename(context, id);
        String[] a = prepareName(context, name, FileType.mimeForExtension(context, ext));

        String basename = a[0];
        ext = a[1];

        // Appends "_" to the base name until no file by that name exists. For example, "y" becomes
        // "y_" when "y.txt" is already present.
        while (true) {
            File target = new File(parent, basename + ext);
            if (!target.exists()) {
                if (!file.renameTo(target)) {
                    throw new RuntimeException("Failed to rename " + id);
                }
                break;
            }
            basename = basename + "_";
        }
        String parent_id = id.substring(0, slash);
        notifyDirectoryChange(context.getContentResolver(), AUTHORITY, parent_id);
        // The new id keeps the old parent: "./a/x.txt" renamed to a free "y.txt" gives
        // "./a/y.txt".
        return parent_id + "/" + basename + ext;
    }

    /**
     * Matches each dot that is followed by another dot.
     */
    private static final Pattern dot_reducer = Pattern.compile("\\.(?=\\.)");

    private static String[] prepareName(Context context, String name, String guessed_mime) {
        // Inserting a space after such dots turns ".." into ". ." and "..." into ". . .", so the
        // new id still passes validateDocPath.
        name = dot_reducer.matcher(name).replaceAll(". ");
        // Slashes become the full-width solidus, so a name can never add a path level.
        name = name.replaceAll("/", "\uff0f");

        String ext = "";
        // A name in double quotes is used as given, minus the quotes, and gets no extension.
        if (name.startsWith("\"") && name.endsWith("\"")) {
            name = name.substring(1, name.length() - 1);
        } else {
            String implied_mime = FileType.mimeForFilename(context, name);
            // If the name's own extension maps to the expected type, it is split off into ext.
            // Otherwise the type's default extension, if there is one, is appended.
            if (implied_mime != null && implied_mime.equals(guessed_mime)) {
                ext = "." + FileType.extensionFromFilename(context, name);
                name = name.substring(0, name.length() - ext.length());
            } else {
                String default_ext = FileType.extensionForMime(context, guessed_mime);
                if (default_ext != null) {
                    ext = "." + default_ext;
                }
            }
        }
        // An empty name, for example from a pair of quotes with nothing between them, falls back
        // to "New document".
        if (name.length() == 0) {
            name = "New document";
        }
        return new String[]{name, ext};
    }

    /**
     * Static so that other components can create entries in the same tree. The return value is the
     * new id relative to root, for example "./report.pdf".
     */
    public static String createDocumentInternal(
            Context context, String parent_id, String mimeType, String displayName, File root) {
        validateDocPath(parent_id);

        String[] a = prepareName(context, displayName, mimeType);

        String basename = a[0];
        String ext = a[1];

        try {
            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) {
                basename = parent_id + "/" + basename;
                // mkdirs also returns false when the directory already exists. In that case "_" is
                // appended and creation retried; any other failure becomes an IOException.
                while (!new File(root, basename + ext).mkdirs()) {
                    if (!new File(root, basename + ext).exists()) {
                        throw new IOException("Cannot create " + basename + ext);
                    }
                    basename += "_";
                }
            } else {
                basename = parent_id + "/" + basename;
                while (true) {
                    File f = new File(root, basename + ext);
                    // createNewFile returns false only when the name is taken, so a suffix is
                    // added and creation retried.
                    if (f.createNewFile()) {
                        break;
                    }
                    basename += "_";
                }
            }
            notifyDirectoryChange(context.getContentResolver(), AUTHORITY, parent_id);
            return basename + ext;
        } catch (Throwable t) {
            t.printStackTrace();
            throw new RuntimeException(t);
        }
    }

    @Override
    public boolean onCreate() {
        // The path permissions must be saved before onSharedPreferenceChanged runs below, because
        // that call decides whether to apply them.
        shellPathPerms = getPathPermissions();
        Context context = getContext();
        Application app = (Application) context.getApplicationContext();
        app.init();
        app.prefs.registerOnSharedPreferenceChangeListener(this);
        // Applies the current shell-access setting once at startup; after that, the listener
        // follows changes.
        onSharedPreferenceChanged(app.prefs, Policies.KEY_SHELLACC_SETTING);
        root = context.getFilesDir();
        pc = new ParanoiaCache(context);
        return true;
    }

    @Override
    public Cursor querySearchDocuments(String rootId, String query, String[] projection)
            throws FileNotFoundException {
        String[] proj = projection == null ? makeDocumentProjection() : projection;
        MatrixCursor result = new MatrixCursor(proj);
        // The query is lowercased and split on single spaces to build the filters. A null filter
        // array yields an empty cursor.
        Filter[] filters = SearchBuilder.build(query.toLowerCase().split(" "));

        if (filters != null) {
            // The search always starts at the root ".", whatever rootId is given.
            querySearchDocuments(result, ".", filters);
        }

        // The hint and error come from the builder's static fields set by the build call just
        // above, so they must be read after it.
        result.info = SearchBuilder.last_hint;
        result.error = SearchBuilder.last_error;
        return result;
    }

    /**
     * Adds a row for id only when every filter matches its file. It then recurses into children
     * whether or not the file matched, so matches inside non-matching directories are still found.
     */
    private void querySearchDocuments(MatrixCursor result, String id, Filter[] filters) {
        File file = new File(root, id);
        int i;
        for (i = 0; i < filters.length; ++i) {
            if (!filters[i].matches(file)) {
                break;
            }
        }
        if (i == filters.length) {
            try {
                querySingleDocument(id, result);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        String[] children = file.list();
        if (children != null) {
            for (String child : children) {
                querySearchDocuments(result, id + "/" + child, filters);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only the shell-access key matters here: on restores the saved path permissions, and off
        // clears them.
        if (Policies.KEY_SHELLACC_SETTING.equals(key)) {
            setPathPermissions(prefs.getBoolean(Policies.KEY_SHELLACC_SETTING, false) ? shellPathPerms : null);
        }
    }

}
