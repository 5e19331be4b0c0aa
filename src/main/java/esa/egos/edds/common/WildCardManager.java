package esa.egos.edds.common;

/**
 * Matches text against a pattern where '*' stands for any sequence of characters, the empty one
 * included, and '?' for exactly one character. The whole text must match.
 */
public final class WildCardManager {

    private WildCardManager() {
    }

    /**
     * Greedy, backtracking only to the last '*'. For example, "a*c" against "abbc" lets '*' take
     * nothing, then one character, then two, until 'c' lines up. An empty pattern matches only
     * empty text.
     */
    public static boolean match(String pattern, String text) {
        int p = 0;
        int t = 0;
        // position after the last '*' seen, and the text position it was tried from
        int starPattern = -1;
        int starText = 0;
        while (t < text.length()) {
            if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == text.charAt(t))) {
                p++;
                t++;
            } else if (p < pattern.length() && pattern.charAt(p) == '*') {
                starPattern = ++p;
                starText = t;
            } else if (starPattern != -1) {
                // let the last '*' take one more character and retry
                p = starPattern;
                t = ++starText;
            } else {
                return false;
            }
        }
        // Stars left at the end match the empty rest, so "ab**" matches "ab".
        while (p < pattern.length() && pattern.charAt(p) == '*') {
            p++;
        }
        return p == pattern.length();
    }
}
