// Stands in for the Files app's document provider (Storage Access Framework), keeping documents as files.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Document ids are paths relative to {@link #folder}; a tree's root is a subfolder. Registered by
 * the start and the tests under {@link #AUTHORITY}.
 */
public final class FilesDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    /** Where the documents live: filesDir/provider-documents. */
    public static File folder(Context context) {
        File folder = new File(context.getFilesDir(), "provider-documents");
        folder.mkdirs();
        return folder;
    }

    /** content://AUTHORITY/document/docId, as the open and create pickers answer. */
    public static Uri documentUri(String documentId) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, documentId);
    }

    /** content://AUTHORITY/tree/docId, as the folder picker answers. */
    public static Uri treeUri(String documentId) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, documentId);
    }

    /** file, or "name (n).ext" when a file of that name is already there. */
    static File uniqueFile(File parent, String name) {
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(parent, name);
        for (int n = 1; file.exists(); n++) {
            file = new File(parent, base + " (" + n + ")" + extension);
        }
        return file;
    }

    private File file(Uri uri) {
        return new File(folder(getContext()), DocumentsContract.getDocumentId(uri));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!DocumentsContract.METHOD_CREATE_DOCUMENT.equals(method)) {
            return super.call(method, arg, extras);
        }
        // Only the display name is read; the MIME type sent with it is ignored, so unlike the
        // Files app's provider no extension is picked from it.
        Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
        File file = uniqueFile(file(parent), extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
        try {
            if (!file.createNewFile()) {
                throw new IllegalStateException("Could not create " + file);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String documentId = DocumentsContract.getDocumentId(parent) + "/" + file.getName();
        Bundle out = new Bundle();
        out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.isTreeUri(parent)
                ? DocumentsContract.buildDocumentUriUsingTree(parent, documentId)
                : documentUri(documentId));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        File file = file(uri);
        if (file.exists()) {
            // Only the display name is filled, where a platform document row also gives id, MIME
            // type, size and flags.
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (DocumentsContract.Document.COLUMN_DISPLAY_NAME.equals(projection[i])) {
                    row[i] = file.getName();
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A DocumentsProvider throws here and deletes through deleteDocument; this one deletes the
        // file and answers 1 or 0.
        return file(uri).delete() ? 1 : 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Documents are made with createDocument");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Documents are not updated");
    }

    @Override
    public String getType(Uri uri) {
        // DocumentsProvider answers the document's MIME type; this gives null.
        return null;
    }
}
