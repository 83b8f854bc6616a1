package token;

/**
 * The token that SessionTokenStore saves; contents holds its TokenBytes.
 */
public final class StoredToken {
    public final Object contents;

    public StoredToken(Object contents) {
        this.contents = contents;
    }
}
