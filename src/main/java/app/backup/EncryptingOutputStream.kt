package app.backup

import java.io.OutputStream
import java.nio.ByteBuffer
import javax.crypto.Cipher

/**
 * Writes what BackupFile.restoreBackup reads after the header: chunks of at most 65536 plain
 * bytes, each a 4-byte big-endian length and then the AES-GCM ciphertext of the chunk at its
 * index, ended by an empty chunk at the next index. [out] is left open.
 */
class EncryptingOutputStream(
    private val out: OutputStream,
    private val key: ByteArray,
    private val nonce: ByteArray,
    private val header: ByteArray,
) : OutputStream() {
    private val buffer = ByteArray(65536)
    private var size = 0
    private var index = 0

    override fun write(b: Int) {
        write(byteArrayOf(b.toByte()), 0, 1)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        var offset = off
        var remaining = len
        while (remaining > 0) {
            // A full chunk is written only when more bytes follow, so close() writes the last one.
            if (size == buffer.size) writeChunk()
            val count = minOf(remaining, buffer.size - size)
            System.arraycopy(b, offset, buffer, size, count)
            size += count
            offset += count
            remaining -= count
        }
    }

    override fun close() {
        if (size > 0) writeChunk()
        writeChunk()
        out.flush()
    }

    private fun writeChunk() {
        // restoreBackup reads at most 20000 chunks, the terminator included.
        require(index < 19999 || size == 0) { "Backup is too large." }
        out.write(ByteBuffer.allocate(4).putInt(size).array())
        out.write(BackupFile.aesGcm(Cipher.ENCRYPT_MODE, key, nonce, header, index, size, buffer.copyOf(size)))
        index++
        size = 0
    }
}
