/*
 * Splits a number into three-digit groups and names each group below a thousand from the word
 * tables. The groups are then joined largest first, each with its scale word.
 */
package com.samsung.galaxylife.fm.util;

/**
 * A whole number written in English words: "1500000" gives "one million five hundred thousand".
 */
public class UtilsNumberToEnglish {
    private static final String[] UNITS = {"", "one", "two", "three", "four", "five", "six", "seven",
            "eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen",
            "seventeen", "eighteen", "nineteen"};
    private static final String[] TENS = {"", "", "twenty", "thirty", "forty", "fifty", "sixty",
            "seventy", "eighty", "ninety"};
    private static final String[] SCALES = {"", " thousand", " million", " billion", " trillion",
            " quadrillion", " quintillion"};

    /**
     * Throws NumberFormatException when the text is not a whole number.
     */
    public static String convert(String number) {
        // Spaces at either end are ignored. Values outside the long range throw
        // NumberFormatException.
        long n = Long.parseLong(number.trim());
        if (n == 0) {
            return "zero";
        }
        String words = "";
        // Groups of three digits from the right, each followed by its scale word.
        for (int scale = 0; n > 0; scale++, n /= 1000) {
            int group = (int) (n % 1000);
            // Groups that are all zeros are skipped, so 1000000 gets no "thousand" part.
            if (group != 0) {
                words = belowThousand(group) + SCALES[scale] + (words.isEmpty() ? "" : " " + words);
            }
        }
        return words;
    }

    private static String belowThousand(int n) {
        String hundreds = n >= 100 ? UNITS[n / 100] + " hundred" : "";
        n %= 100;
        if (n == 0) {
            return hundreds;
        }
        // 45 gives TENS[4] plus UNITS[5], "forty five"; 305 gives "three hundred five".
        String rest = n < 20 ? UNITS[n] : TENS[n / 10] + (n % 10 != 0 ? " " + UNITS[n % 10] : "");
        return hundreds.isEmpty() ? rest : hundreds + " " + rest;
    }
}
