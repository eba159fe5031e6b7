/*
 * Hands back the given string unchanged, typed as Object.
 */
package app.util;

/**
 * Where the app's hidden strings are resolved. Nothing is decoded here: the value is handed on
 * as it is.
 */
public class StringResolver {

    public static Object resolve(String value) {
        return value;
    }
}
