package de.zenverio.freizeitparkcheck.util;

import de.zenverio.freizeitparkcheck.R;

/**
 * A helper class to determine the correct flag for a language
 */

public class LanguageUtil {
    /**
     * Determines a flag according to a given language code.
     * @param lang the language code to find a flag
     * @return {@code 0} if a flag could not be found or {@code lang}
     * is invalid, or the resource id of the flag drawable (corresponding
     * to the language) otherwise
     */
    public static int flagForLanguage(String lang) {
        // A null lang throws NullPointerException; the match is exact and case-sensitive, so "DE"
        // gives 0.
        switch (lang) {
            case "de":
                return R.drawable.ic_flag_de;
            case "nl":
                return R.drawable.ic_flag_nl;
            case "en":
                return R.drawable.ic_flag_en;
            case "es":
                return R.drawable.ic_flag_es;
            case "fr":
                return R.drawable.ic_flag_fr;
            case "it":
                return R.drawable.ic_flag_it;
            default:
                return 0;
        }
    }
}
