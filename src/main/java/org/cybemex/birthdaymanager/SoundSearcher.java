/*
 * Tests whether a search string occurs in a value string, where a search character listed in
 * initialConsonants also matches any composed Hangul syllable in value whose initial consonant is
 * that character; all other characters must match exactly. Start offsets are tried left to right,
 * and the first full match returns true.
 */
package org.cybemex.birthdaymanager;

public class SoundSearcher {
    public static final char[] initialConsonants = {0x3131, 0x3132, 0x3134,
            0x3137, 0x3138, 0x3139, 0x3141, 0x3142, 0x3143, 0x3145, 0x3146,
            0x3147, 0x3148, 0x3149, 0x314a, 0x314b, 0x314c, 0x314d, 0x314e};

    /**
     * An empty search matches at offset 0 and returns true; a search longer than value returns
     * false before any scan.
     */
    public static boolean matchString(String value, String search) {

        int t = 0;
        int seof = value.length() - search.length();
        int slen = search.length();
        if (seof < 0) return false;
        for (int i = 0; i <= seof; i++) {
            t = 0;
            while (t < slen) {
                boolean isChosung = false;
                char c = search.charAt(t);
                for (int v = 0; v < initialConsonants.length; v++) {
                    if (initialConsonants[v] == c) {
                        isChosung = true;
                        break;
                    }
                }
                // A consonant facing a character outside the syllable range falls through to the
                // exact comparison below.
                if (isChosung) {
                    char tc = value.charAt(i + t);
                    boolean isHangul = (0xAC00 <= tc && tc <= 0xD7A3);
                    if (isHangul) {
                        // index of the initial consonant of a composed Hangul syllable
                        int base = tc - 0xAC00;
                        // Example: tc = 0xAC00 + 600 gives 600 / 588 = 1, so initialConsonants[1]
                        // is compared.
                        base /= 28 * 21;
                        if (initialConsonants[base] == search.charAt(t)) {
                            t++;
                            continue;
                        } else {
                            break;
                        }
                    }
                }
                if (value.charAt(i + t) != search.charAt(t)) {
                    break;
                }
                t++;
            }

            if (t == slen) {
                return true;
            }
        }
        return false;
    }
}
