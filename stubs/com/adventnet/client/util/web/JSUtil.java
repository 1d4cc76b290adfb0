// Stand-in for the outside client framework's JSUtil: escapes text so it is matched and inserted literally.
package com.adventnet.client.util.web;

public class JSUtil {

    private static final String SPECIAL = "\\^$.|?*+()[]{}";

    // Puts a backslash before each regular-expression special character; the result matches the text
    // literally as a pattern and is inserted literally as a replacement.
    public static String getEscapedString(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (SPECIAL.indexOf(c) >= 0) {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }
}
