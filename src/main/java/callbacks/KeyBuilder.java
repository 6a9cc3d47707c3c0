/*
 * Concatenates two strings; a null argument appears as the text null.
 */
package callbacks;

/**
 * Joins two strings, e.g. a storage key prefix and a package name.
 */
public final class KeyBuilder {

    public static String build(String first, String second) {
        return first + second;
    }
}
