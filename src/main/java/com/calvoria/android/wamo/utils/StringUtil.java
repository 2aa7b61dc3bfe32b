package com.calvoria.android.wamo.utils;

/**
 * A static class which provides helper utilities for strings.
 */
public final class StringUtil {

    private static final String ELLIPSIS = "...";

    private StringUtil() {
    }

    /**
     * Shortens a text for a field that takes at most maxLength characters, e.g. a web page title
     * for the item title. The trimmed text is returned as it is when it fits; otherwise its first
     * maxLength characters (never half a surrogate pair) followed by "...". BaseItemActivity strips
     * every "..." before checking the length, so the result still passes a maxLength limit there.
     * Null gives null.
     */
    public static String limit(String text, int maxLength) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        if (trimmed.length() <= maxLength) {
            return trimmed;
        }
        int end = maxLength;
        if (end > 0 && Character.isHighSurrogate(trimmed.charAt(end - 1))) {
            end--;
        }
        return trimmed.substring(0, end).trim() + ELLIPSIS;
    }
}
