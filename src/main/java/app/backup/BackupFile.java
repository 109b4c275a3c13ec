/*
 * Decrypts and unpacks a backup file into a staging directory, and reads and writes the backup
 * header. A backup is a header (magic bytes, version 2, length-prefixed key bytes, 12-byte nonce)
 * followed by AES-GCM chunks, each a 4-byte length plus ciphertext and a 16-byte tag, ended by an
 * empty chunk. restoreBackup parses the header with readHeader and decrypts every chunk through
 * aesGcm into a temporary zip. It then extracts only names that isBackupComponent accepts, under
 * size and count limits. Any exception deletes the destination, and the temporary zip is deleted
 * after success or failure.
 */
package app.backup;

import app.telsarex.backup.HexEncoder;
import app.text.ComponentNameRegex;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.collections.ArraysKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;

public abstract class BackupFile {
    /**
     * Compared byte for byte with the first eight bytes of a file by readHeader, and written first
     * by packHeader.
     */
    public static final byte[] MAGIC_HEADER = "NOKOBAK2".getBytes(StandardCharsets.UTF_8);
    /**
     * Its pattern gives the only names, besides the three fixed files, that isBackupComponent
     * accepts.
     */
    public static final ComponentNameRegex componentPattern = new ComponentNameRegex();

    public static final SecureRandom secureRandom = new SecureRandom();

    /**
     * mode is a Cipher mode constant; restoreBackup passes Cipher.DECRYPT_MODE, where data is
     * the ciphertext followed by its 16-byte GCM tag.
     */
    public static byte[] aesGcm(int mode, byte[] wrapperKey, byte[] nonce, byte[] header, int sequence, int ciphertextSize, byte[] data) throws GeneralSecurityException {
        // The chunk index is written into the last four bytes of the nonce.
        byte[] chunkNonce = Arrays.copyOf(nonce, nonce.length);
        // Writes the big-endian sequence over bytes 8 to 11 of a copy, so each chunk gets its own
        // nonce and the caller's array is left unchanged; the nonce must be at least 12 bytes, as
        // readHeader produces.
        ByteBuffer.wrap(chunkNonce, 8, 4).putInt(sequence);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128 is the tag length in bits, matching the 16 extra bytes restoreBackup reads for each
        // chunk.
        cipher.init(mode, new SecretKeySpec(wrapperKey, "AES"), new GCMParameterSpec(128, chunkNonce));
        cipher.updateAAD(header);

        // Binding the chunk index and declared chunk length to the header makes a chunk that is
        // moved, resized or taken from another backup fail the tag check, which makes doFinal
        // throw.
        cipher.updateAAD(ByteBuffer.allocate(8).putInt(sequence).putInt(ciphertextSize).array());
        return cipher.doFinal(data);
    }

    public static byte[] readPayload(File file) throws IOException {
        FileInputStream input = new FileInputStream(file);
        byte[] key;
        try {
            // Only the key bytes from the header are returned; the stream is closed both on
            // success and when reading fails.
            key = readHeader(input).key;
        } catch (Throwable cause) {
            try {
                // Rethrowing inside try/finally lets closeFinally close the stream and attach any
                // close failure to the original exception as suppressed; every stream below uses
                // the same pattern.
                throw cause;
            } finally {
                CloseableKt.closeFinally(input, cause);
            }
        }
        input.close();
        return key;
    }

    public static byte[] packHeader(byte[] key, byte[] nonce) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        // Key lengths outside 1 to 16384 are rejected, the same range readHeader enforces, so any
        // header it parses can be packed again.
        if (1 > key.length || key.length > 16384) {

            throw new IllegalArgumentException("Failed requirement.");
        }

        DataOutputStream output = new DataOutputStream(buffer);

        try {
            output.write(MAGIC_HEADER);

            // Format version; readHeader accepts only 2.
            output.writeInt(2);
            output.writeInt(key.length);
            output.write(key);
            // The nonce is written as given, with no length prefix, so a reader must already know
            // its length of 12 bytes.
            output.write(nonce);
        } catch (Throwable cause) {
            try {
                throw cause;
            } finally {
                CloseableKt.closeFinally(output, cause);
            }
        }
        output.close();

        return buffer.toByteArray();
    }

    /**
     * Reads exactly the fields packHeader writes and leaves the stream at the first chunk; input
     * that ends early makes readFully or readInt throw EOFException.
     */
    public static DecodedHeader readHeader(FileInputStream file) throws IOException {
        DataInputStream inputStream = new DataInputStream(file);
        byte[] magic = new byte[8];
        inputStream.readFully(magic);


        // A wrong magic and a version other than 2 get the same message; the version is read only
        // when the magic matches.
        if (!Arrays.equals(magic, MAGIC_HEADER) || inputStream.readInt() != 2) {
            throw new IllegalArgumentException("This backup needs its original NOKO recovery version.");
        }


        int keyLength = inputStream.readInt();
        if (1 > keyLength || keyLength > 16384) {

            throw new IllegalArgumentException("Failed requirement.");
        }
        byte[] key = new byte[keyLength];
        inputStream.readFully(key);

        byte[] nonce = new byte[12];
        inputStream.readFully(nonce);

        // Packing the fields again yields the exact header bytes, which restoreBackup passes to
        // aesGcm as associated data for every chunk.
        return new DecodedHeader(packHeader(key, nonce), key, nonce);
    }

    /**
     * An exact match on one of the three required files passes without consulting the pattern; any
     * other name must fully match the component pattern.
     */
    public static boolean isBackupComponent(String component) {
        return Arrays.asList("manifest.json", "configuration.json", "database.sqlite").contains(component) || componentPattern.pattern.matcher(component).matches();
    }

    /**
     * source is the encrypted backup, and destination must be absent or an empty directory.
     */
    public static void restoreBackup(File source, File destination, byte[] aesKey) {
        // aesKey must be 32 bytes (AES-256).
        if (aesKey.length != 32) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        long length = source.length();
        long minimumEncryptedBackupSize = 61;
        long maximumEncryptedBackupSize = 1073741825;
        // Accepts files from 61 bytes up to exactly 1073741824 bytes (1 GiB); a 1073741825-byte
        // file is rejected before anything is read.
        if (minimumEncryptedBackupSize > length || length >= maximumEncryptedBackupSize) {

            throw new IllegalArgumentException("Backup is empty, incomplete or too large.");
        }
        if (destination.exists()) {
            String[] list = destination.list();
            // list returns null when destination is not a directory or cannot be read, so an
            // existing plain file is also rejected here.
            if (list == null || list.length != 0) {
                throw new IllegalArgumentException("Restore staging directory is not empty.");
            }
        }

        long chunkSize = 65536;

        destination.mkdirs();

        // The decrypted archive goes in the destination's parent under a random name, so it is not
        // among the extracted files, and the outer finally deletes it.
        File zipFile = new File(destination.getParentFile(), ".authenticated-" + UUID.randomUUID() + ".zip");
        try {
            try {
                FileInputStream fileInputStream = new FileInputStream(source);

                try {
                    DecodedHeader header = readHeader(fileInputStream);
                    byte[] headerBytes = header.header;
                    byte[] nonce = header.nonce;
                    FileOutputStream output = new FileOutputStream(zipFile);

                    try {
                        DataInputStream dataInputStream = new DataInputStream(fileInputStream);

                        int chunkIndex = 0;
                        long decryptedBytes = 0;
                        while (true) {
                            int chunkLength = dataInputStream.readInt();

                            // A chunk may hold 0 to 65536 plaintext bytes, and at most 20000
                            // chunks are read; a negative or oversized length fails before any
                            // buffer is allocated.
                            if (chunkLength < 0 || chunkLength >= chunkSize + 1 || chunkIndex >= 20000) {

                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            // The buffer holds the ciphertext plus its 16-byte tag; for a
                            // chunkLength of 65536 it is 65552 bytes.
                            byte[] ciphertext = new byte[chunkLength + 16];
                            dataInputStream.readFully(ciphertext);
                            int nextChunkIndex = chunkIndex + 1;
                            // Decryption runs before the empty-chunk test, so the terminating
                            // chunk must also carry a valid tag for its index.
                            byte[] plaintext = aesGcm(Cipher.DECRYPT_MODE, aesKey, nonce, headerBytes, chunkIndex, chunkLength, ciphertext);

                            // An empty chunk ends the stream and must be the last data in the file.
                            if (chunkLength == 0) {

                                // Any byte after the terminating chunk fails the restore, and a
                                // file that ends without one makes readInt throw EOFException; the
                                // zip is synced to disk before it is read back.
                                if (dataInputStream.read() == -1) {
                                    output.flush();
                                    output.getFD().sync();
                                    break;
                                }
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            decryptedBytes += plaintext.length;

                            // Counts plaintext across all chunks; 16384 full chunks reach exactly
                            // 1 GiB, so one more full chunk fails here, well before the
                            // 20000-chunk bound.
                            long maximumDecryptedBackupSize = 1073741824;
                            if (decryptedBytes > maximumDecryptedBackupSize) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            output.write(plaintext);
                            chunkIndex = nextChunkIndex;
                        }
                    } catch (Throwable cause) {
                        try {
                            throw cause;
                        } finally {
                            CloseableKt.closeFinally(output, cause);
                        }
                    }
                    output.close();
                } catch (Throwable cause) {
                    try {
                        throw cause;
                    } finally {
                        CloseableKt.closeFinally(fileInputStream, cause);
                    }
                }
                fileInputStream.close();

                ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
                try {
                    Set<String> names = new LinkedHashSet<>();
                    long maximumComponentSize = 26214400;
                    long maximumConfigurationSize = 4194304;
                    long maximumDatabaseSize = 268435456;
                    long extractedBytes = 0L;
                    long maximumComponentCount = 20003;
                    long maximumArchiveSize = 1073741824;
                    while (true) {
                        ZipEntry entry = zip.getNextEntry();
                        if (entry == null) {
                            // The end of the archive is reached only after every entry has been
                            // extracted, and the restore then requires all three fixed files.
                            if (!names.containsAll(Arrays.asList("database.sqlite", "manifest.json", "configuration.json"))) {

                                throw new IllegalArgumentException("Backup components are missing.");
                            }
                            break;
                        }
                        String name = entry.getName();
                        if (!entry.isDirectory()) {
                            // A name is accepted once, because add returns false for a repeat;
                            // repeats, directories and names beyond the count of 20003 all fall
                            // through to the throw below.
                            if (isBackupComponent(name) && names.add(name) && names.size() <= maximumComponentCount) {
                                File outputFile = new File(destination, name);

                                // Canonical paths resolve ".." segments, so an entry that would
                                // land outside destination is refused; the trailing separator
                                // stops a sibling such as "dest2" from matching "dest".
                                if (!outputFile.getCanonicalPath().startsWith(destination.getCanonicalPath() + File.separator)) {

                                    throw new IllegalArgumentException("Unsafe backup path.");
                                }

                                // Per-component size limits.
                                long componentLimit;
                                switch (name) {
                                    case "manifest.json":
                                    case "configuration.json":
                                        componentLimit = maximumConfigurationSize;
                                        break;
                                    case "database.sqlite":
                                        componentLimit = maximumDatabaseSize;
                                        break;
                                    default:
                                        componentLimit = maximumComponentSize;
                                        break;
                                }
                                // getSize returns -1 when the zip does not record a size, so this
                                // check only rejects early; the running count below enforces the
                                // limit on the bytes actually read.
                                if (entry.getSize() > componentLimit) {

                                    throw new IllegalArgumentException("Backup component is too large.");
                                }
                                // Creates any parent folders the entry name implies.
                                outputFile.getParentFile().mkdirs();

                                FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
                                try {
                                    byte[] buffer = new byte[65536];
                                    long entryBytes = 0;
                                    while (true) {
                                        int read = zip.read(buffer);
                                        if (read < 0) {
                                            break;
                                        }

                                        // entryBytes bounds this component and extractedBytes
                                        // bounds the whole archive at 1 GiB; both are checked
                                        // after each read, before the bytes are written.
                                        entryBytes += read;
                                        extractedBytes += read;

                                        if (entryBytes > componentLimit || extractedBytes > maximumArchiveSize) {
                                            throw new IllegalArgumentException("Backup expands beyond the supported size.");
                                        }
                                        fileOutputStream.write(buffer, 0, read);
                                    }

                                    // Every extracted component must contain at least one byte.
                                    if (entryBytes <= 0) {

                                        throw new IllegalArgumentException("Backup component is empty.");
                                    }
                                    fileOutputStream.flush();
                                    fileOutputStream.getFD().sync();
                                } catch (Throwable cause) {
                                    try {
                                        throw cause;
                                    } finally {
                                        CloseableKt.closeFinally(fileOutputStream, cause);
                                    }
                                }
                                fileOutputStream.close();
                                zip.closeEntry();
                                continue;
                            }
                        }

                        throw new IllegalArgumentException("Invalid or duplicate backup component.");
                    }
                } catch (Throwable cause) {
                    try {
                        throw cause;
                    } finally {
                        CloseableKt.closeFinally(zip, cause);
                    }
                }
                zip.close();
            } catch (Exception e) {
                // Any exception, including EOF, tag failures and the limit checks, removes the
                // partly filled destination and is replaced by one generic message, so callers
                // cannot tell which check failed.
                FilesKt.deleteRecursively(destination);
                throw new IllegalArgumentException("This backup cannot be verified. The file may be damaged or belong to another account.");
            }
        } finally {
            // Deletes the decrypted archive after success or failure.
            zipFile.delete();
        }
    }

    /**
     * Streams the file in 64 KiB reads, so a large file is never held in memory; a new buffer is
     * allocated on each pass.
     */
    public static String fileSha256(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        FileInputStream input = new FileInputStream(file);
        try {
            while (true) {
                byte[] buffer = new byte[65536];
                int read = input.read(buffer);
                if (read < 0) {

                    break;
                }

                digest.update(buffer, 0, read);
            }
        } catch (Throwable cause) {
            try {
                throw cause;
            } finally {
                CloseableKt.closeFinally(input, cause);
            }
        }
        input.close();

        // Joins the digest bytes with no separator, prefix or postfix and no length limit, each
        // byte formatted by HexEncoder.
        return ArraysKt.joinToString(digest.digest(), 
"", "", "", -1, "...", new HexEncoder());
    }
}
