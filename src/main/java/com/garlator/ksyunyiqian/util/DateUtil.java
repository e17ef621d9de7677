package com.garlator.ksyunyiqian.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date/time utilities used for certificate expiry checks. Provides
 * day/month/second differences between dates, and formatting and parsing
 * helpers for the yyyy-MM-dd HH:mm:ss and yyyyMMddHHmmss patterns.
 */
public class DateUtil {
    /**
     * Returns a new date that is {@code day} calendar days after the given date.
     * Returns null if {@code dt} is null.
     */
    public static Date addDays(Date dt, int day) {
        if(dt == null) return null;

        Calendar cal = Calendar.getInstance();
        cal.setTime(dt);
        // Calendar rolls over month and year ends, so Jan 31 plus 1 gives Feb 1. A negative day
        // moves the date backwards.
        cal.add(Calendar.DAY_OF_MONTH, day);
        return cal.getTime();
    }

    /** Returns the whole number of seconds between two dates. */
    public static long secondsBetween(Date start, Date end) {
        // Integer division truncates toward zero: 1,500 ms gives 1 and -1,500 ms gives -1. The
        // result is positive when end is later than start.
        long diff = (end.getTime() - start.getTime()) / 1000L;
        LogUtil.logDebug("second: "+diff);
        return diff;
    }

    /**
     * Formats the date as a compact timestamp {@code yyyyMMddHHmmss}.
     *
     * @return formatted string, or an empty string if {@code dt} is null
     */
    public static String formatTimestamp(Date dt) {
        if (dt == null) return "";
        // A new SimpleDateFormat is created on each call because instances are not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        return format.format(dt);
    }

    /**
     * Formats the date using the given pattern.
     *
     * @return formatted string, or an empty string if {@code dt} is null
     */
    public static String format(Date dt, String pattern) {
        if (dt == null) return "";
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.format(dt);
    }

    /** Parses the current time formatted with {@code pattern} back into a Date. */
    public static Date parseDateTime(String pattern) {
        // Formatting and then reparsing drops every field absent from the pattern. With yyyy-MM-dd
        // the result is today at 00:00:00.
        return DateUtil.parseWithPattern(DateUtil.formatNow(pattern), pattern);
    }

    /** Returns the current time as a compact timestamp {@code yyyyMMddHHmmss}. */
    public static String TodayStr() {
        return formatNow("yyyyMMddHHmmss");
    }

    /** Formats the current time using the given pattern, for a default locale. */
    public static String formatNow(String pattern) {
        Date nowDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        return sdf.format(nowDate);
    }

    /**
     * Returns the number of whole days between today (current time) and the
     * given datetime string ({@code yyyy-MM-dd HH:mm:ss}).
     *
     * @param expireDate future (or past) datetime string
     * @return day difference, or -1 if parsing fails
     */
    public static long daysUntil(String expireDate) {
        try {
            SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Round-tripping the current time through the pattern drops milliseconds, so both ends
            // of the difference are whole seconds.
            Date nowDate = dfs.parse(formatNow("yyyy-MM-dd HH:mm:ss"));
            Date endDate = dfs.parse(expireDate);
            // A day is 86,400,000 ms, and division truncates toward zero: 36 hours counts as 1 day
            // and -36 hours as -1.
            return (endDate.getTime()-nowDate.getTime())/86400000;
        } catch (Exception e1) {
            e1.printStackTrace();
            return -1;
        }
    }

    /** Returns the number of full calendar months between two dates, negative when end is before start. */
    public static long diffMonth(Date start, Date end) {
        if (end.before(start)) {
            return -diffMonth(end, start);
        }
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar1.setTime(start);
        calendar2.setTime(end);
        // The "1" fields come from end and the "2" fields from start, so the months are counted
        // forward from start.
        int year1 = calendar2.get(Calendar.YEAR);
        int year2 = calendar1.get(Calendar.YEAR);

        int month1 = calendar2.get(Calendar.MONTH);
        int month2 = calendar1.get(Calendar.MONTH);

        int day1 = calendar2.get(Calendar.DAY_OF_MONTH);
        int day2 = calendar1.get(Calendar.DAY_OF_MONTH);

        //小时
        int hour1 = calendar2.get(Calendar.HOUR_OF_DAY);
        int hour2 = calendar1.get(Calendar.HOUR_OF_DAY);

        int minute1 = calendar2.get(Calendar.MINUTE);
        int minute2 = calendar1.get(Calendar.MINUTE);

        int second1 = calendar2.get(Calendar.SECOND);
        int second2 = calendar1.get(Calendar.SECOND);

        // 年月相差的总月数
        int monthsDiff = (year1 - year2) * 12 + (month1 - month2);

        // A month counts only once end's day and time of day reach start's. Jan 31 10:00 to Mar 1
        // 09:00 starts at 2 and is reduced to 1.
        if( (day1 < day2) ||
            (day1==day2 && hour1<hour2) ||
            (day1==day2 && hour1==hour2 && minute1<minute2) ||
            (day1==day2 && hour1==hour2 && minute1==minute2 && second1<second2)) {
            monthsDiff--;
        }
        return monthsDiff;
    }

    /**
     * 返回与给定对象相差的月份数
     */
    public static long monthsUntil(String endDate) {
        try {
            SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date nowDate = dfs.parse(formatNow("yyyy-MM-dd HH:mm:ss"));
            Date endDate2 = dfs.parse(endDate);
            return diffMonth(nowDate, endDate2);
        } catch (Exception e1) {
            // A parse failure yields -1, without printing a stack trace as the sibling methods do.
            return -1;
        }
    }

    /**
     * 返回与给定对象相差的秒数
     */
    public static long secondsUntil(String expireDate) {
        try {
            SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date nowDate = dfs.parse(formatNow("yyyy-MM-dd HH:mm:ss"));
            Date endDate = dfs.parse(expireDate);
            long between=(endDate.getTime()-nowDate.getTime())/1000;
            LogUtil.logDebug("second: "+between);
            return between;
        } catch (Exception e1) {
            e1.printStackTrace();
            return -1;
        }
    }

    /**
     * 返回证书剩余有效期
     * @param expireDate
     * @return 提醒文本；剩余超过7天时返回空串
     */
    public static String describeRemaining(String expireDate) {
        long second = secondsUntil(expireDate);
        // This branch also catches an unparsable string, because secondsUntil returns -1 for it.
        if (second <= 0)
            return "证书已经失效，请进行证书更新";

        //大于1天--精确到天
        int iDays = (int)second / 60 / 60 / 24;
        LogUtil.logDebug("iDays: "+iDays);
        // With more than 7 days left there is no reminder. 7 days and 23 hours still counts as 7
        // and is reported.
        if (iDays > 0) {
            if (iDays > 7) {
                return "";
            } else {
                return "证书还有" + iDays + "天失效，请及时进行证书更新";
            }
        }

        //证书还有今天内失效--精确到小时
        int iHours = (int)second / 60 / 60;
        // Reached only with under a day left; 5,400 seconds shows as 1 hour.
        if (iHours > 0)
            return "证书还有" + iHours + "小时失效，请及时进行证书更新";
        //证书已经临近失效，精确到分钟
        int iMinute = (int)second / 60;
        if (iMinute > 0)
            return "证书还有" + iMinute + "分钟失效，请及时进行证书更新";

        // Under one minute left, so the remainder is reported in seconds.
        return "证书还有" + second + "秒失效，请及时进行证书更新";
    }

    /**
     * Returns the first 10 characters, the yyyy-MM-dd part of a yyyy-MM-dd HH:mm:ss string. Null
     * or shorter input gives an empty string.
     */
    public static String getDatePart(String dateFull) {
        if(dateFull == null || dateFull.length() < 10) {
            return "";
        }
        return dateFull.substring(0, 10);
    }

    /**
     * Returns null for null, empty or unparsable text. An invalid pattern throws
     * IllegalArgumentException, which is not caught here.
     */
    public static Date parseWithPattern(String dateStr, String pattern) {
        if (dateStr == null || dateStr.length() == 0) {
            return null;
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            return sdf.parse(dateStr);
        } catch (ParseException e) {
            return null;
        }
    }
}
