/*
 * Formats distances and durations as short Bulgarian text for display. Both methods return an
 * empty string for zero only when ShowZero is true.
 */
package com.mirivo.bgmaps.K3;

import java.util.Locale;

public class K_Misc {
    // Връща разстоянието в удобен за четене формат
    public static String MetersToKmM(int meters, boolean ShowZero) {
        if ((meters == 0) && ShowZero) return "";

        if (meters < 1000) return meters + "м.";

        // Locale.ENGLISH keeps a dot as the decimal separator, so 1234 becomes "1.2км." and 999
        // stays "999м.".
        String m = String.format(Locale.ENGLISH, "%.01f", (double) meters / 1000.0);
        return m + "км.";
    }

    // Преобразува време в секунди в удобен за четене формат;
    // връща '' при  (0 == параметърът) && ShowZero) проверка.
    public static String SecondsToHMS(int seconds, boolean ShowZero) {
        if ((seconds == 0) && ShowZero) return "";

        if (seconds < 60) return "" + seconds + "сек.";

        if (seconds < 3600) {
            // Example: 125 gives "2мин.5сек."; when the remaining seconds are 0, only minutes are
            // shown.
            String s = "" + (seconds / 60) + "мин.";
            seconds %= 60;

            if (seconds > 0)
                s += "" + seconds + "сек.";

            return s;
        }

        if (seconds < 7200) {
            String s = "1 час";
            // Seconds are dropped from the hour and upward cases: 3725 gives "1 час и 2мин.".
            seconds %= 3600;
            seconds /= 60;

            if (seconds > 0)
                s += " и " + seconds + "мин.";

            return s;
        }

        // Example: 7500 gives 2 hours, and 300 remaining seconds give 5 minutes, so "2 часа и
        // 5мин.".
        String s = "" + (seconds / 3600) + " часа";
        seconds %= 3600;
        seconds /= 60;

        if (seconds > 0)
            s += " и " + seconds + "мин.";

        return s;
    }
}
