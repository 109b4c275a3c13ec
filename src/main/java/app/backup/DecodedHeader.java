package app.backup;

/**
 * What BackupFile.readHeader returns: the re-packed header bytes, the key field and the nonce.
 */
public final class DecodedHeader {
    public final byte[] header;
    public final byte[] key;
    public final byte[] nonce;

    public DecodedHeader(byte[] header, byte[] key, byte[] nonce) {
        this.header = header;
        this.key = key;
        this.nonce = nonce;
    }
}
