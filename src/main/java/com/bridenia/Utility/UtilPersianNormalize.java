/*
 * Text helpers for Persian: converting digits between Latin and Persian forms, unifying Arabic
 * letter variants with their Persian forms so that searches and sorts treat them alike, ordering
 * strings alphabetically in Persian, formatting prices, and the stop words dropped by UtilSearch.
 */
package com.bridenia.Utility;

import java.text.Collator;
import java.util.Locale;

public class UtilPersianNormalize {

    private static final String persianDigits = "۰۱۲۳۴۵۶۷۸۹";
    private static final Collator persianCollator = Collator.getInstance(new Locale("fa"));

    /**
     * Written with Persian yeh and kaf, as tokens are compared after normalizePersianChar.
     */
    public static final String[] StopWords = {
            "و", "در", "به", "از", "که", "این", "آن", "با", "را", "برای", "تا", "یا", "هم", "بر",
            "است", "بود", "شد", "یک", "می", "ها", "های", "نیز", "اما", "پس", "اگر", "هر", "چه"};

    /**
     * Turns 0-9 into ۰-۹ and leaves every other character as it is.
     */
    public static String convertPersianDigit(String text) {
        if (text == null)
            return null;
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] >= '0' && chars[i] <= '9')
                chars[i] = persianDigits.charAt(chars[i] - '0');
        }
        return new String(chars);
    }

    /**
     * Turns Persian (۰-۹) and Arabic-Indic (٠-٩) digits into 0-9, so "۰۹۱۲" gives "0912".
     */
    public static String convertEnglishDigit(String text) {
        if (text == null)
            return null;
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] >= '\u06F0' && chars[i] <= '\u06F9')
                chars[i] = (char) ('0' + chars[i] - '\u06F0');
            else if (chars[i] >= '\u0660' && chars[i] <= '\u0669')
                chars[i] = (char) ('0' + chars[i] - '\u0660');
        }
        return new String(chars);
    }

    /**
     * Replaces Arabic yeh and alef maksura with Persian yeh, and Arabic kaf with Persian kaf.
     */
    public static String normalizePersianChar(String text) {
        if (text == null)
            return null;
        return text.replace('\u064A', '\u06CC')
                .replace('\u0649', '\u06CC')
                .replace('\u0643', '\u06A9');
    }

    /**
     * Orders by Persian collation; null sorts before any string.
     */
    public static synchronized int compare(String first, String second) {
        if (first == null || second == null)
            return first == null ? (second == null ? 0 : -1) : 1;
        return persianCollator.compare(first, second);
    }

    /**
     * Groups digits in threes with commas, e.g. 150000 gives "150,000".
     */
    public static String normalizePriceWithThousandsSeparator(int price) {
        return String.format(Locale.US, "%,d", price);
    }
}
