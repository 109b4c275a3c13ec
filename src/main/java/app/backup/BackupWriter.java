/*
 * Runs one deferred job whose three untyped inputs are cast back inside get() according to kind.
 * Kind 0 writes a prepared backup file to one of two places: the document tree saved under the
 * "folder" preference, or, from Android 10 on, a pending Downloads entry that is published once
 * the export returns. Its result is the map from exportToUri. Any other kind derives an operating
 * mode and returns what resolver.a yields. Every throwable from either path leaves get() unwrapped
 * through sneakyThrow.
 */
package app.backup;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.Map;

import app.functions.ThrowingSupplier;

import kotlin.text.StringsKt;

import n0.a2_2;
import n0.b2;

import s.e0_2;
import s.y_2;

public final class BackupWriter implements ThrowingSupplier {
    public final int kind;
    /**
     * The types of the three fields follow kind. For 0 they are a RecoveryFiles, the prepared File
     * and the target file name. For any other value they are an e0_2, an x.j_2 and a y_2.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    public BackupWriter(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final Object get() {
        try {
            switch (this.kind) {
                case 0: {
                    RecoveryFiles manager = (RecoveryFiles) this.first;
                    File file = (File) this.second;
                    String name = (String) this.third;
                    Context activity = manager.activity;
                    SharedPreferences prefs = manager.prefs;
                    // The preference holds a tree URI string from an earlier folder pick. Null
                    // means none is stored, so the Downloads path or the pre-Android 10 error is
                    // taken instead.
                    String folder = prefs.getString("folder", null);
                    // The suffix test is case-sensitive, so "NOKO-a.csv" gets text/csv while
                    // "NOKO-a.CSV" would get the generic binary type.
                    String mime = StringsKt.endsWith(name, ".csv", false) ? "text/csv" : "application/octet-stream";
                    Map map;
                    if (folder != null) {
                        Uri treeUri = Uri.parse(folder);
                        // createDocument needs a parent document URI rather than the tree URI
                        // itself, so the tree's root document is addressed through its document
                        // id.
                        Uri rootDocumentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
                        Uri documentUri = DocumentsContract.createDocument(activity.getContentResolver(), rootDocumentUri, mime, name);
                        if (documentUri == null) {
                            throw new IllegalArgumentException("The selected folder is unavailable or read-only.");
                        }
                        // The name read back from the created document is the one reported. The
                        // requested name is used only when nothing comes back.
                        String displayName = manager.queryDisplayName(documentUri);
                        if (displayName == null) {
                            displayName = name;
                        }
                        map = manager.exportToUri(file, documentUri, displayName, prefs.getString("folderLabel", "Selected folder"));
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                        ContentValues values = new ContentValues();
                        values.put("_display_name", name);
                        values.put("mime_type", mime);
                        values.put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/NOKO Backups");
                        // A pending entry stays hidden from other apps until is_pending is set
                        // back to 0 below.
                        values.put("is_pending", Integer.valueOf(1));
                        Uri downloadUri = activity.getContentResolver().insert(collection, values);
                        if (downloadUri == null) {
                            throw new IllegalArgumentException("Downloads is unavailable.");
                        }
                        map = manager.exportToUri(file, downloadUri, name, "Downloads / NOKO Backups");
                        // Publish the entry; if that fails, remove it again.
                        try {
                            ContentResolver contentResolver = activity.getContentResolver();
                            ContentValues published = new ContentValues();
                            published.put("is_pending", Integer.valueOf(0));
                            // Exactly one row must change. A count of 0, such as for an entry that
                            // no longer exists, is treated as a failure.
                            if (contentResolver.update(downloadUri, published, null, null) != 1) {
                                throw new IllegalStateException("Check failed.");
                            }
                        } catch (Exception exception) {
                            try {
                                // A failing delete is ignored, so the original exception is the
                                // one rethrown.
                                activity.getContentResolver().delete(downloadUri, null, null);
                            } catch (Exception ignored) {
                            }
                            // The stored lastSavedUri is dropped as well before rethrowing.
                            prefs.edit().remove("lastSavedUri").apply();
                            throw exception;
                        }
                    } else {
                        // MediaStore.Downloads only exists from Android 10, so earlier versions
                        // need a chosen folder.
                        throw new IllegalArgumentException("Choose a folder for this Android version.");
                    }
                    return map;
                }
                default: {
                    e0_2 config = (e0_2) this.first;
                    x.j_2 resolver = (x.j_2) this.second;
                    y_2 params = (y_2) this.third;
                    b2 mode = ((a2_2) config.e.getValue()).c() ? (b2) config.f.getValue() : null;
                    int operatingMode;
                    // When a mode object is present, operatingMode ends up equal to its h value,
                    // whatever that is. With none it is 0.
                    if (mode != null) {
                        operatingMode = mode.h;
                        if (operatingMode == 1) {
                            operatingMode = 1;
                        } else if (operatingMode != 0) {
                            if (operatingMode == 0 || operatingMode == 1) {
                                Log.e("CXCP", "Custom operating mode " + operatingMode + " conflicts with standard modes");
                                throw new IllegalArgumentException("kotlin.Unit");
                            }
                        } else {
                            operatingMode = 0;
                        }
                    } else {
                        operatingMode = 0;
                    }
                    return resolver.a(operatingMode, mode, false, params, null, (Map) config.c.getValue(), (Map) config.d.getValue());
                }
            }
        } catch (Throwable thrown) {
            // Checked and unchecked throwables alike leave get() with their original type, not
            // wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so this cast is never checked at runtime and any throwable passes through.
        // The declared return type only lets callers write throw.
        throw (T) thrown;
    }
}
