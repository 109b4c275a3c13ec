/*
 * Moves backup files between the app's private storage and documents picked through the system
 * file picker, and records export locations in private shared preferences. stageBackup copies a
 * picked .nokobak document into a cache temp file. exportToUri writes a local file to a document,
 * reads it back and checks its size and SHA-256 before recording it. submit queues such work on
 * one background thread, so jobs run one at a time in submission order. startPicker allows only
 * one pending picker result, and requireProtectedFile accepts only paths inside the app's cache,
 * files and no-backup directories.
 */
package app.backup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import app.functions.ThrowingSupplier;

import app.telsarex.backup.BackupKeyStore;
import app.telsarex.backup.HexEncoder;

import com.eldezo.noko.MainActivity;

import tasks.ResultTask;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class RecoveryFiles {
    public final MainActivity activity;

    public final SharedPreferences prefs;

    public final BackupKeyStore dispatcher;

    public final ExecutorService executor;

    public final Handler mainHandler;

    /**
     * Result of the picker that is currently open; while it is non-null, any further picker
     * request is rejected as busy.
     */
    public MethodChannel.Result pendingResult;

    public final int openRequestCode;

    public final int createRequestCode;

    public final int saveRequestCode;

    public File pendingFile;

    public String pendingName;

    public RecoveryFiles(MainActivity activity) {
        this.activity = activity;

        this.dispatcher = new BackupKeyStore(activity, 2);

        // The key incompleteUri marks an export in progress and lastSavedUri the last verified
        // export; exportToUri writes both.
        this.prefs = activity.getSharedPreferences("noko.recovery.locations", Context.MODE_PRIVATE);

        ExecutorService backupExecutor = Executors.newSingleThreadExecutor();
        this.executor = backupExecutor;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.openRequestCode = 4371;
        this.createRequestCode = 4372;
        this.saveRequestCode = 4373;
        // This is queued first on the single-thread executor, so it finishes before any job later
        // passed to submit starts.
        backupExecutor.execute(new IncompleteExportCleanup(this));
    }

    /**
     * Returns a map with the temp file's path and the display name. Only content URIs are
     * accepted. A missing display name defaults to "Backup.nokobak", and the suffix check ignores
     * case, so "BACKUP.NOKOBAK" passes.
     */
    public final Map<String, Object> stageBackup(Uri uri) {
        try {
            if (!Intrinsics.areEqual(uri.getScheme(), "content")) {
                throw new IllegalArgumentException("Choose a document from Files.");
            }

            String queryDisplayName = this.queryDisplayName(uri);

            String displayName = queryDisplayName != null ? queryDisplayName : "Backup.nokobak";
            if (!StringsKt.endsWith(displayName, ".nokobak", true)) {
                throw new IllegalArgumentException("Choose a .nokobak backup, not a CSV or support copy.");
            }

            // The copy goes into the cache directory, which is one of the roots
            // requireProtectedFile accepts.
            File createTempFile = File.createTempFile("noko-picked-", ".nokobak", this.activity.getCacheDir());

            try {
                InputStream openInputStream = this.activity.getContentResolver().openInputStream(uri);
                Intrinsics.checkNotNull(openInputStream);

                try {
                    FileOutputStream output = new FileOutputStream(createTempFile);

                    try {
                        byte[] buffer = new byte[65536];
                        long copiedBytes = 0;
                        while (true) {
                            int read = openInputStream.read(buffer);
                            if (read < 0) {
                                break;
                            }

                            // Bytes are counted before they are written, so a read that pushes the
                            // total past 1,073,741,824 bytes is rejected before its bytes reach
                            // the file; exactly that many bytes is still accepted.
                            copiedBytes += read;

                            // Refuse backups larger than 1 GiB.
                            if (copiedBytes <= 1073741824) {
                                output.write(buffer, 0, read);
                            } else {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                        }
                        output.flush();
                        // Syncing the descriptor forces the copy to disk before its path is
                        // returned.
                        output.getFD().sync();
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(output, th);
                        throw th;
                    }
                    output.close();
                } catch (Throwable th2) {
                    CloseableKt.closeFinally(openInputStream, th2);
                    throw th2;
                }

                openInputStream.close();

                return MapsKt.mapOf(new Pair[]{new Pair("path", createTempFile.getPath()), new Pair("name", displayName)});
            } catch (Exception e) {
                // Any failure after the temp file exists, including the size limit, deletes the
                // partial copy before the error is rethrown.
                createTempFile.delete();
                throw e;
            }
        } catch (Throwable undeclared) {
            // Checked exceptions such as IOException leave through rethrow, so the method needs no
            // throws clause.
            throw rethrow(undeclared);
        }
    }

    /**
     * The steps run in a fixed order: mark the URI as incomplete, write and sync the file, read
     * the document back, then, in one edit, record it as lastSavedUri and clear the mark. Returns
     * uri, name, location, size and sha256.
     */
    public final Map<String, Object> exportToUri(File file, Uri uri, String name, String location) {
        try {
            try {
                // The mark is committed synchronously before any byte is written, so a crash
                // mid-write leaves the URI recorded; a failed commit stops the export.
                if (!this.prefs.edit().putString("incompleteUri", uri.toString()).commit()) {
                    throw new IllegalStateException("Check failed.");
                }

                // Mode "w" opens the document for writing; a null descriptor from the provider
                // fails the check below.
                ParcelFileDescriptor openFileDescriptor = this.activity.getContentResolver().openFileDescriptor(uri, "w");
                Intrinsics.checkNotNull(openFileDescriptor);

                try {
                    FileOutputStream output = new FileOutputStream(openFileDescriptor.getFileDescriptor());

                    try {
                        FileInputStream fileInputStream = new FileInputStream(file);

                        try {
                            ByteStreamsKt.copyTo(fileInputStream, output, 8192);
                        } catch (Throwable th) {
                            CloseableKt.closeFinally(fileInputStream, th);
                            throw th;
                        }
                        fileInputStream.close();

                        output.flush();
                        output.getFD().sync();
                    } catch (Throwable th2) {
                        CloseableKt.closeFinally(output, th2);
                        throw th2;
                    }
                    output.close();
                } catch (Throwable th3) {
                    CloseableKt.closeFinally(openFileDescriptor, th3);
                    throw th3;
                }
                openFileDescriptor.close();

                // Hash of the local source, to be compared with the hash of what the provider
                // actually stored.
                String sha256 = BackupFile.fileSha256(file);

                // Read the written document back and compare its size and hash with the source file.
                MessageDigest readBackDigest = MessageDigest.getInstance("SHA-256");
                InputStream openInputStream = this.activity.getContentResolver().openInputStream(uri);
                Intrinsics.checkNotNull(openInputStream);

                long readBackBytes = 0;
                try {
                    byte[] buffer = new byte[65536];

                    while (true) {
                        int read = openInputStream.read(buffer);
                        if (read < 0) {
                            break;
                        }
                        readBackBytes += read;
                        // The read-back has the same 1 GiB cap as staging; a larger document
                        // throws and is deleted by the handler below.
                        if (readBackBytes <= 1073741824) {
                            readBackDigest.update(buffer, 0, read);
                        } else {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                    }
                } catch (Throwable th4) {
                    CloseableKt.closeFinally(openInputStream, th4);
                    throw th4;
                }
                openInputStream.close();

                final byte[] digest = readBackDigest.digest();
                Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");

                final String hex = ArraysKt.joinToString(digest, "", "", "", -1, "...", new HexEncoder());

                // Passes only when the byte count equals the source length and both hashes match;
                // for example, a document that came back 10 bytes short fails on the size
                // comparison before the hashes are compared.
                if (!(readBackBytes != file.length() || !Intrinsics.areEqual(hex, sha256))) {

                    // Writing lastSavedUri and removing incompleteUri in one commit means a URI is
                    // never recorded as verified while still marked incomplete.
                    if (prefs.edit().putString("lastSavedUri", uri.toString()).remove("incompleteUri").commit()) {

                        return MapsKt.mapOf(new Pair[]{new Pair("uri", uri.toString()), new Pair("name", name), new Pair("location", location), new Pair("size", Long.valueOf(readBackBytes)), new Pair("sha256", hex)});
                    } else {
                        throw new IllegalStateException("Check failed.");
                    }
                } else {
                    throw new IllegalArgumentException("Saved file verification failed. No records were cleared.");
                }
            } catch (Exception e) {
                // Remove the incomplete document; the original error is rethrown.
                try {
                    this.activity.getContentResolver().delete(uri, null, null);
                } catch (Exception ignored) {
                }
                // incompleteUri is left set on this path, because only the success path removes
                // it.
                throw e;
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public final void submit(MethodChannel.Result result, ThrowingSupplier block) {
        // Each block runs on the single background thread after every block submitted before it;
        // ResultTask receives the block, this instance and the channel result.
        this.executor.execute(new ResultTask(block, this, result));
    }

    /**
     * Queries only the _display_name column. Returns null when there is no cursor or no rows, and
     * otherwise the first row's value.
     */
    public final String queryDisplayName(Uri uri) {
        Cursor cursor = this.activity.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
        if (cursor == null) {
            return null;
        }
        String name;
        try {
            name = cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Throwable th) {
            CloseableKt.closeFinally(cursor, th);
            throw th;
        }
        cursor.close();
        return name;
    }

    public final void startPicker(int requestCode, Intent intent, MethodChannel.Result result) {
        // Only one picker may be pending at a time; a second call gets RECOVERY_BUSY, and the
        // first result stays in place.
        if (this.pendingResult != null) {
            result.error("RECOVERY_BUSY", "Finish the open file selection first.", null);
            return;
        } else {
            // Stored before the launch; if the launch throws, it is cleared again so a later call
            // is not rejected as busy.
            this.pendingResult = result;
            try {
                this.activity.startActivityForResult(intent, requestCode);
            } catch (Exception unused) {
                this.pendingResult = null;
                result.error("NO_DOCUMENT_PROVIDER", "No file picker is available on this device.", null);
                return;
            }
        }
    }

    /**
     * Returns the canonical file when it lies beneath the cache, files or no-backup directory; any
     * other path, or a null path, throws IllegalArgumentException.
     */
    public final File requireProtectedFile(String path) throws IOException {
        if (path == null) {
            throw new IllegalArgumentException("No file was prepared.");
        }
        // Canonicalizing resolves ".." segments and symbolic links, so a path such as
        // cache/../shared_prefs/x resolves outside the cache and is rejected.
        File canonicalFile = new File(path).getCanonicalFile();
        List protectedDirs = CollectionsKt.listOf(new File[]{this.activity.getCacheDir(), this.activity.getFilesDir(), this.activity.getNoBackupFilesDir()});
        if (!protectedDirs.isEmpty()) {
            Iterator it = protectedDirs.iterator();
            while (it.hasNext()) {
                File dir = (File) it.next();
                String canonicalPath = canonicalFile.getPath();
                Intrinsics.checkNotNullExpressionValue(canonicalPath, "getPath(...)");
                // The appended separator makes the match exact to the directory: with cache at
                // /data/app/cache, /data/app/cache2/x fails, and the directory itself also fails
                // because only paths beneath it match.
                if (StringsKt.startsWith(canonicalPath, dir.getCanonicalPath() + File.separator, false)) {
                    return canonicalFile;
                }
            }
        }
        throw new IllegalArgumentException("File is outside protected storage.");
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable is thrown unchanged; the
        // RuntimeException return type lets callers write throw rethrow(...) to end the control
        // flow.
        throw (T) thrown;
    }
}
