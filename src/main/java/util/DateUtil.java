package util;

import java.time.format.DateTimeFormatter;

public class DateUtil {

    /**
     * The form of a record's time and of the reported time, e.g. 2026-12-17 14:37:42.
     */
    public static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern( "yyyy-MM-dd HH:mm:ss" );
}
