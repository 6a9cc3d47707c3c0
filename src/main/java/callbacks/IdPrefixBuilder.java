/*
 * Returns a new StringBuilder that already holds the prefix, ready for appending.
 */
package callbacks;

/**
 * Starts a StringBuilder with a prefix, to which callers append an id.
 */
public final class IdPrefixBuilder {

    public static StringBuilder newBuilder(String prefix) {
        return new StringBuilder(prefix);
    }
}
