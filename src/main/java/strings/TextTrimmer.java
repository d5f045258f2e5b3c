/*
 * Holds only static methods, and the private constructor blocks instances.
 */
package strings;

public final class TextTrimmer {
    private TextTrimmer() {
    }

    /** Returns the text without leading and trailing whitespace; a blank text gives an empty one. */
    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) start++;
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) end--;
        // Two indices move inward, so "  ab \n" (length 6) ends with start 2 and end 4 and gives
        // "ab". A null text throws at length().
        return text.subSequence(start, end);
    }
}
