/*
 * Date helpers built on SimpleDateFormat and Calendar; toLocalDateTime chains parse, addMinutes
 * and format, and null results pass through the chain so an unparseable input ends as an empty
 * string.
 */
package com.garlator.ksmkey.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    /**
     * 添加(或减少)分钟
     *
     * @param minutes 可以为负数
     * @param base    基准日期
     */
    public static Date addMinutes(int minutes, Date base) {
        if (base == null) {
            // A null base gives a null result, which format turns into "".
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(base);
        calendar.add(Calendar.MINUTE, minutes);
        return calendar.getTime();
    }

    public static String toLocalDateTime(String date) {
        // Drops the last character and shifts the parsed time by 480 minutes, so a yyyyMMddHHmmss
        // stamp at 16:30 plus one trailing character prints as 00:30 of the next day in yyyy-MM-dd
        // HH:mm:ss.
        String localDate = date.substring(0, date.length() - 1);
        Date parsed = parse(localDate, "yyyyMMddHHmmss");
        Date shifted = addMinutes(480, parsed);
        return format(shifted, "yyyy-MM-dd HH:mm:ss");
    }

    public static String format(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            return sdf.format(date);
        } catch (Exception e) {
            return "";
        }
    }

    public static Date parse(String date, String pattern) {
        try {
            if (date == null || date.isEmpty()) return null;
            // A new formatter per call means no SimpleDateFormat instance, which keeps parse
            // state, is shared between threads.
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            return sdf.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
