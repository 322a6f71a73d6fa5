package com.garralin.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {
    /** The time the text stands for in the format, 0 if it can't be read. */
    public static long dateToStamp(SimpleDateFormat format, String date) {
        try {
            return format.parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static String stampToDate(long stamp, SimpleDateFormat format) {
        return format.format(new Date(stamp));
    }
}
