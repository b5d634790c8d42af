/*
 * Shortens a string to maxWidth characters with a single ellipsis character, placed at the start
 * (method 1), in the middle (method 2) or at the end (method 3).
 */
package app.media;

public abstract class TextEllipsis {

    public static String ellipsize(String s, int maxWidth, int method) {
        if (s.length() <= maxWidth) {
            return s;
        }

        final String ellipsis = "\u2026";

        switch (method) {
            case 1: return ellipsis + s.substring(s.length() - (maxWidth - ellipsis.length()));
            // For "abcdefghij", maxWidth 5: 5 >> 1 = 2, and the head is 5 - 1 - 2 = 2 characters,
            // giving "ab…ij". Any other method value returns null.
            case 2: return s.substring(0, maxWidth - ellipsis.length() - (maxWidth >> 1)) + ellipsis + s.substring(s.length() - (maxWidth >> 1));
            case 3: return s.substring(0, maxWidth - ellipsis.length()) + ellipsis;
        }

        return null;
    }
}
