package dtv.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/** Dates in the yyyy-MM-dd form. */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * Gets a date as the int yyyyMMdd.
     *
     * @param argDate the date, or null
     * @return yyyyMMdd, or 0 for null
     */
    public static int date2DateInt(Date argDate) {
        if (argDate == null) {
            return 0;
        }
        return Integer.parseInt(toLocalDate(argDate).format(DateTimeFormatter.BASIC_ISO_DATE));
    }

    /**
     * Formats a date as yyyy-MM-dd.
     *
     * @param argDate the date, or null
     * @return the text, or null for null
     */
    public static String format(Date argDate) {
        return argDate == null ? null : toLocalDate(argDate).toString();
    }

    /**
     * Parses a yyyy-MM-dd date, not leniently.
     *
     * @param argText the text
     * @return the date at the start of that day
     * @throws IllegalArgumentException if the text is not such a date
     */
    public static Date parseDate(String argText) {
        try {
            return Date.from(LocalDate.parse(argText).atStartOfDay(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeParseException ex) {
            throw new IllegalArgumentException("not a yyyy-MM-dd date: " + argText, ex);
        }
    }

    private static LocalDate toLocalDate(Date argDate) {
        return argDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
