package twa;

/**
 * A serialized provider token.
 */
public final class TokenBytes {
    public final byte[] bytes;

    public TokenBytes(byte[] bytes) {
        // The array is kept as given, not copied, so later writes show through.
        this.bytes = bytes;
    }
}
