package pcms2.framework.util;

/**
 * Reads durations such as "250ms", "1s", "5m", "2h" or "1d"; a bare integer is milliseconds.
 */
public final class Duration
{
    /**
     * UNITS and MILLIS run in parallel, so index i of one matches index i of the other. The empty
     * unit makes a bare number count as milliseconds.
     */
    private static final String[] UNITS = {"", "ms", "s", "m", "h", "d"};

    private static final long[] MILLIS = {1, 1, 1000, 60 * 1000, 60 * 60 * 1000, 24 * 60 * 60 * 1000};


    /**
     * @throws IllegalArgumentException the text is not an integer followed by one known unit
     */
    public static long parseMillis(String text)
    {
        String s = text.trim();
        int digits = 0;
        while (digits < s.length() && Character.isDigit(s.charAt(digits)))
            digits++;
        String unit = s.substring(digits);
        // The digits > 0 test rejects a unit alone, such as "s". A sign is not a digit, so "-5s"
        // is rejected as well. For example, "5m" gives 5 × 60000 = 300000.
        for (int i = 0; digits > 0 && i < UNITS.length; i++)
            if (UNITS[i].equals(unit))
                return Long.parseLong(s.substring(0, digits)) * MILLIS[i];
        throw new IllegalArgumentException("Not a duration: " + text);
    }
}
