package token;

import twa.TokenBytes;

/**
 * The token that SessionTokenStore saves; contents holds its TokenBytes.
 */
public final class StoredToken {
    /**
     * Keeps the wrapper as given, with no copy or check.
     */
    public final TokenBytes contents;

    public StoredToken(TokenBytes contents) {
        this.contents = contents;
    }
}
