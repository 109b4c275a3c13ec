// Stands in for MediaStore's Downloads collection (authority "media"), keeping each entry as a file.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Rows live in memory by id; an entry's bytes are the file folder/relative_path/_display_name.
 * Registered by the start and the tests under {@link #AUTHORITY}.
 */
public final class MediaDownloadsProvider extends ContentProvider {
    public static final String AUTHORITY = MediaStore.AUTHORITY;

    private final Map<Long, ContentValues> rows = new HashMap<>();

    private long nextId = 1;

    /** Where the entries live: filesDir/provider-media. */
    public static File folder(Context context) {
        File folder = new File(context.getFilesDir(), "provider-media");
        folder.mkdirs();
        return folder;
    }

    private synchronized ContentValues row(Uri uri) {
        return rows.get(ContentUris.parseId(uri));
    }

    private File file(ContentValues row) {
        return new File(new File(folder(getContext()), row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
                row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        File directory = new File(folder(getContext()), row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        directory.mkdirs();
        File file = FilesDocumentsProvider.uniqueFile(directory, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        try {
            if (!file.createNewFile()) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        // The row keeps only the inserted values, with the display name made unique, while
        // MediaStore also fills columns such as _ID, SIZE and DATE_ADDED, which queries here give
        // as null.
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        long id = nextId++;
        rows.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = row(uri);
        if (row == null) {
            return 0;
        }
        // Only the row changes: a new display name or relative path moves no file, unlike
        // MediaStore, so openFile then looks for a file at the new place.
        row.putAll(values);
        return 1;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = row(uri);
        if (row == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file(row), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        ContentValues row = row(uri);
        if (row != null) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentValues row = rows.remove(ContentUris.parseId(uri));
        if (row == null) {
            return 0;
        }
        file(row).delete();
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = row(uri);
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }
}
