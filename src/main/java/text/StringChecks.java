package text;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class StringChecks {
    private StringChecks() {
    }

    /**
     * True when both are null or both hold the same characters.
     */
    public static boolean matches(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
