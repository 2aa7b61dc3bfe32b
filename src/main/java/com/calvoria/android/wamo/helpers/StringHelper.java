/*
 * Rebuilds a string by encoding it to UTF-8 bytes and decoding them again, returning "No title" if
 * the charset lookup fails.
 */
package com.calvoria.android.wamo.helpers;

import java.io.UnsupportedEncodingException;

public class StringHelper {

    public static String getStringWithoutUTF16Chars(String utf16String) {

        String newString;
        try {
            // A null argument throws NullPointerException here before any encoding happens.
            byte[] originalSpecialChars = utf16String.getBytes("UTF-8");
            newString = new String(originalSpecialChars, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            newString = "No title";
        }
        return newString;
    }
}
