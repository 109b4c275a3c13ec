package app.telsarex.backup

/**
 * Formats one byte as two lowercase hex digits, for the hex joins of digests and tokens.
 */
class HexEncoder : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence = "%02x".format(value)
}
