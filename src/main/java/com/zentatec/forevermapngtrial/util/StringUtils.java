package com.zentatec.forevermapngtrial.util;

import android.content.Context;
import android.graphics.Paint;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.ui.activity.DownloadActivity;
import com.zentatec.forevermapngtrial.ui.activity.DownloadStatusesActivity;

import java.text.DecimalFormat;

/**
 * Utility class containing some useful characters and static methods.
 */
public class StringUtils {

    /** Kilo, 2^10. */
    public static final long KILO = 1024;

    /** Mega, 2^20. */
    public static final long MEGA = KILO * KILO;

    /** Giga, 2^30. */
    public static final long GIGA = KILO * KILO * KILO;

    /** Tera, 2^40. */
    public static final long TERRA = KILO * KILO * KILO * KILO;

    /** Decimal format used for rounding numbers to two decimals. */
    private static DecimalFormat twoDForm = new DecimalFormat("#.##");

    /**
     * Formats a long number as a String with one digit decimal.
     *
     * @param value          the value to format
     * @param divider        the divider to extract the digits
     * @param unitAbbrevName the unit abbreviation name
     * @return a String containing the formatted number and the given unit
     */
    private static String formatDecimals(long value, long divider, String unitAbbrevName) {
        // Divisors of 1 or less leave the value unscaled, so the "B" case prints whole bytes, e.g.
        // 512 stays 512.
        double result = divider > 1 ? (double) value / (double) divider : value;
        // At most one decimal, with grouping separators from the default locale, e.g. 1536 / 1024
        // = 1.5 gives "1.5 KB" and 1048576 / 1048576 gives "1 MB".
        return new DecimalFormat("#,##0.#").format(result) + " " + unitAbbrevName;
    }

    /**
     * Formats a long number as a String with variable decimals (B, KB, MB, GB, TB).
     *
     * @param value the value to format
     * @return a String containing the formatted number and the given unit
     */
    public static String convertBytesToStringRepresentation(long value) {
        // Ordered largest first so the first divider not above the value picks the unit; must stay
        // index-aligned with units.
        long[] dividers = new long[] { TERRA, GIGA, MEGA, KILO, 1 };
        String[] units = new String[] { "TB", "GB", "MB", "KB", "B" };
        String result = null;
        for (int i = 0; i < dividers.length; i++) {
            final long divider = dividers[i];
            // E.g. 5,000,000 is below GIGA but at least MEGA (1,048,576), so it prints 5,000,000 /
            // 1,048,576 = 4.77 as "4.8 MB".
            if (value >= divider) {
                result = formatDecimals(value, divider, units[i]);
                break;
            }
        }
        // Only reached when the value is below 1, so zero and negative sizes both show as "0 B".
        if (result == null) {
            result = "0 B";
        }
        return result;
    }

    /**
     * Returns the array of strings as a wrapped set of lines.
     *
     * @param inputLines - the input lines
     * @param maximumWidth - the maximum width of the lines
     * @param paint - the paint used for text width computation
     * @return the array of strings as a wrapped set of lines
     */
    public static String[] doWrapping(String[] inputLines, float maximumWidth, Paint paint) {
        // Default set of characters after which a line may be broken; the recursive call below
        // always uses this set.
        return doWrapping(inputLines, maximumWidth, paint, new char[] {' ', ',', ';', '&', '-', '('});
    }

    /**
     * Returns the array of strings as a wrapped set of lines.
     *
     * @param inputLines         - the input lines
     * @param maximumWidth       - the maximum width of the lines
     * @param breakingCharacters the characters according to which wrapping can be done
     * @param paint              the paint used for text width computation
     * @return the array of strings as a wrapped set of lines
     */
    public static String[] doWrapping(String[] inputLines, float maximumWidth, Paint paint, char[] breakingCharacters) {
        // Invalid arguments leave the input untouched rather than throwing.
        if (paint == null || inputLines == null || maximumWidth <= 0f || breakingCharacters == null) {
            return inputLines;
        }

        // Only the line at index 0 is measured and split; i never changes.
        int i = 0;

        if (inputLines[i] == null) {
            return inputLines;
        }

        float width = paint.measureText(inputLines[i], 0, inputLines[i].length());

        if (width > maximumWidth) {
            // Scans prefixes from the end backwards; each candidate must fit together with the
            // width of "...".
            int index = inputLines[i].length();
            int backupIndex = inputLines[i].length();

            do {
                index--;
                width = paint.measureText(inputLines[i], 0, index) + paint.measureText("...");
                if (width <= maximumWidth) {
                    // Remembers the longest prefix that fits, used when no breaking character is
                    // found.
                    if (backupIndex == inputLines[i].length()) {
                        backupIndex = index;
                    }
                    boolean foundBreakingCharacter = false;
                    for (int k = 0; k < breakingCharacters.length; k++) {
                        // The character at index is the one cut on, so a break only happens
                        // directly on a breaking character.
                        if (inputLines[i].charAt(index) == breakingCharacters[k]) {
                            //we found the index for wrapping
                            foundBreakingCharacter = true;
                            break;
                        }
                    }
                    if (foundBreakingCharacter) {
                        break;
                    }
                }
            } while (index > 0);

            // Index 0 means no breaking character was found inside a fitting prefix; a match at
            // position 0 counts the same way.
            if (index != 0) {
                String s1 = inputLines[i].substring(0, index);
                // The breaking character itself is dropped, e.g. "Main Street" cut at the space
                // gives "Main" and "Street".
                String s2 = inputLines[i].substring(index + 1, inputLines[i].length());

                // One slot longer: s1 and s2 take slots i and i + 1, and every later input line
                // moves down by one.
                String[] result = new String[inputLines.length + 1];

                int k = 0;
                for (int j = 0; j < result.length; j++) {
                    if (j == i) {
                        result[j] = s1;
                        j++;
                        result[j] = s2;
                    } else {
                        result[j] = inputLines[k];
                    }
                    k++;
                }

                // Recurses with the default breaking characters, not the caller's set.
                return doWrapping(result, maximumWidth, paint);
            }

            // no breaking character found, split at the first index that fits
            String s1 = inputLines[i].substring(0, backupIndex);
            String s2 = inputLines[i].substring(backupIndex);
            // The two parts replace the first line and later lines follow. If no prefix fit,
            // backupIndex is still the full length, so s1 is the whole line and s2 is empty.
            String[] result = new String[inputLines.length + 1];
            result[0] = s1;
            result[1] = s2;
            System.arraycopy(inputLines, 1, result, 2, inputLines.length - 1);
            inputLines = result;
            return inputLines;
        }

        return inputLines;
    }

    /**
     * Gets the elapsed time in minutes and seconds format from milliseconds.
     *
     * @param elapsedTime
     *            time in milliseconds
     * @return string format of the given time "%02d:%02d"
     */
    public static String getElapsedTimeMinutesSecondsString(long elapsedTime) {
        // Builds the "%02d" pattern. E.g. 125,000 ms gives t = 125 and "02:05".
        final String format = String.format("%%0%dd", 2);
        long t = elapsedTime / 1000L;
        String seconds = String.format(format, t % 60);
        // Hours are dropped, so 3,725,000 ms (t = 3725) gives 3725 % 3600 = 125 and "02:05".
        String minutes = String.format(format, (t % 3600) / 60);
        String time = minutes + ":" + seconds;
        return time;
    }

    /**
     * Gets the elapsed hours, minutes and seconds in format HH:MM:SS from milliseconds.
     *
     * @param elapsedTime
     *            time in millisecons
     * @return string format of the given time "%02d:%02d:%02d"
     */
    public static String getElapsedTimeHoursMinutesSecondsString(long elapsedTime) {
        final String format = String.format("%%0%dd", 2);
        long t = elapsedTime / 1000L;
        String seconds = String.format(format, t % 60);
        String minutes = String.format(format, (t % 3600) / 60);
        // Hours are not limited to two digits, e.g. 360,000 s of input time shows as "100:00:00".
        String hours = String.format(format, t / 3600);
        String time = hours + ":" + minutes + ":" + seconds;
        return time;
    }

    /**
     * Gets the elapsed hours and minutes in format HH:MM from seconds.
     *
     * @param elapsedTimeInSeconds
     *            time in seconds
     * @return string format of the given time "%02d:%02d"
     */
    public static String getElapsedTimeHoursMinutesString(long elapsedTimeInSeconds) {
        // Input here is in seconds, e.g. 3725 gives "01:02".
        final String format = String.format("%%0%dd", 2);
        StringBuilder time = new StringBuilder();
        String minutes = String.format(format, (elapsedTimeInSeconds % 3600) / 60);
        String hours = String.format(format, elapsedTimeInSeconds / 3600);
        return time.append(hours).append(":").append(minutes).toString();
    }

    /**
     * Gets the elapsed hours, minutes and seconds in format h min sec from milliseconds.
     *
     * @param elapsedTimeMillis
     *            the elapsed time in milliseconds
     * @return the two most significant non-zero units of the given time, followed by their unit names
     */
    public static String getElapsedTimeHMinSString(Context context, long elapsedTimeMillis) {
        // Splits into hour, minute and second fields; parseInt below removes the leading zero, so
        // "05" shows as 5.
        String[] time = getElapsedTimeHoursMinutesSecondsString(elapsedTimeMillis).split(":");
        // With non-zero hours the seconds are left out; only the two leading units are shown.
        if (!time[0].equals("00")) {
            return Integer.parseInt(time[0]) + context.getResources().getString(R.string.hour_value) + " " + Integer.parseInt(time[1])
                    + context.getResources().getString(R.string.minute_value);
        } else {
            if (!time[1].equals("00")) {
                return Integer.parseInt(time[1]) + context.getResources().getString(R.string.minute_value) + " "
                        + Integer.parseInt(time[2]) + context.getResources().getString(R.string.seconds_value);
            }
            return Integer.parseInt(time[2]) + context.getResources().getString(R.string.seconds_value);
        }
    }

    /**
     * Removes the '-' separators from the given string.
     *
     * @param string
     *            string value for which we must split
     * @return the given string without '-' characters
     */
    public static String getAlphanumericString(String string) {
        // split drops trailing empty parts, so "a-b-c" and "a-b-" give "abc" and "ab", and "---"
        // gives "". A null string throws.
        String[] stringAux = string.split("-");
        String alphanumericString = new String();
        for (String element : stringAux) {
            alphanumericString += element;
        }
        return alphanumericString;
    }

    /**
     * Rounds the given number to the given number of decimals.
     *
     * @param decimals
     *            number of decimals to round the number with
     * @param number
     *            number to round
     * @return formated number
     */
    public static String roundDecimals(double number, int decimals) {
        // The shared formatter keeps the last decimal count. Default HALF_EVEN rounding gives
        // roundDecimals(2.5, 0) = "2" and roundDecimals(3.14159, 2) = "3.14".
        twoDForm.setMinimumFractionDigits(decimals);
        twoDForm.setMaximumFractionDigits(decimals);
        return twoDForm.format(number);
    }

    /**
     * Checks if the given string can be parsed to int.
     *
     * @param stringValue the string to check
     * @return true if the string can be parsed to int
     */
    public static boolean isInteger(String stringValue) {
        boolean integer = false;

        try {
            // Fails for null, empty, decimal or out-of-range input such as "2147483648", all of
            // which return false.
            Integer.parseInt(stringValue);
            integer = true;
        } catch (Exception e) {
            integer = false;
        }
        return integer;
    }

    /**
     * Compares two version strings, which may have different length. For example "2.1.6" and "2.1". Also considers any
     * other char than '.' to be part of the version.
     *
     * @param firstVersion  the first version string to be compared
     * @param secondVersion the second version string to be compared
     * @return <code>-1</code> if the first version is lower than the second, <code>1</code> if the first version is higher
     * than the second and <code>0</code> if they are equal
     */
    public static int compareVersions(String firstVersion, String secondVersion) {
        // considering null are lower than actual versions
        if (firstVersion == null) {
            // Two nulls also return -1.
            return -1;
        } else if (secondVersion == null) {
            return 1;
        }
        int firstLoopSize;
        if (firstVersion.length() < secondVersion.length()) {
            firstLoopSize = firstVersion.length();
        } else {
            firstLoopSize = secondVersion.length();
        }
        // Characters are compared one by one, so numeric parts compare by text: "1.10" vs "1.9"
        // gives -1 because '1' < '9'.
        for (int i = 0; i < firstLoopSize; i++) {
            // every character is compared starting from the first one, basically numerals and '.'
            if (firstVersion.charAt(i) < secondVersion.charAt(i)) {
                return -1;
            } else if (firstVersion.charAt(i) > secondVersion.charAt(i)) {
                return 1;
            }
        }

        // for cases like 1.2.3 and 1.2.3.11 (this last should be higher thus the result is -1)
        // this holds also for other characters
        if (firstVersion.length() == secondVersion.length()) {
            // With an equal common prefix, the longer string ranks higher.
            return 0;
        } else if (firstVersion.length() >= secondVersion.length()) {
            return 1;
        } else {
            return -1;
        }
    }

    /** Updates progress and download values for currently downloaded resource. */
    public static void updateDownloadResourceValues() {
        // downloadValues is read as [0] downloaded bytes, [1] percentage, [2] bytes per second,
        // [3] elapsed time.
        if (DownloadStatusesActivity.currentDownloadingResource != null) {
            String currentDownloadSize = StringUtils.convertBytesToStringRepresentation(DownloadStatusesActivity.downloadValues[0]);
            // The total includes the textures file size, and spaces are removed below, e.g.
            // "1.5MB/20MB".
            String downloadSize = StringUtils.convertBytesToStringRepresentation(DownloadStatusesActivity.currentDownloadingResource.getSize()
                    + DownloadStatusesActivity.currentDownloadingResource.getTexturesBigFileSize());
            DownloadActivity.currentDownloadSizeOfCurrentResource = new StringBuilder(currentDownloadSize.replace(" ", "")).append("/")
                    .append(downloadSize.replace(" ", "")).toString();
        } else {
            // The size text is cleared, but speed, percentage and time are still taken from
            // downloadValues.
            DownloadActivity.currentDownloadSizeOfCurrentResource = "";
        }
        DownloadActivity.currentDownloadSpeedOfCurrentResource = new StringBuilder(StringUtils.convertBytesToStringRepresentation(DownloadStatusesActivity.downloadValues[2]))
                .append("/s").toString();
        DownloadActivity.currentDownloadPercentageOfCurrentResource = (int) DownloadStatusesActivity.downloadValues[1];
        DownloadActivity.currentDownloadTimeOfCurrentResource = getElapsedTimeHoursMinutesSecondsString(DownloadStatusesActivity.downloadValues[3]);
    }
}
