/*
 * Checks the reminder text DateUtil.describeRemaining gives for end times set relative to now. It
 * covers a past time, an unparsable string, and times left in days, hours and minutes.
 */
package com.garlator.ksyunyiqian.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The expiry reminder the certificate screens show, by the time left on a certificate. */
public class DateUtilTest {
    /**
     * Formats now plus the given seconds in the pattern describeRemaining parses. A negative value
     * gives a past time.
     */
    private static String endIn(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + seconds * 1000L));
    }

    @Test
    public void describeRemainingPicksTheUnitByTimeLeft() {
        assertEquals("证书已经失效，请进行证书更新", DateUtil.describeRemaining(endIn(-60)));
        assertEquals("证书已经失效，请进行证书更新", DateUtil.describeRemaining("not a date"));
        assertEquals("", DateUtil.describeRemaining(endIn(8 * 86400 + 3600)));
        // 7 days 23 hours still reads as 7 days, so the count is truncated. Likewise 5.5 hours
        // gives 5 and 10.5 minutes gives 10. 8 days 1 hour gives no text at all.
        assertEquals("证书还有7天失效，请及时进行证书更新", DateUtil.describeRemaining(endIn(7 * 86400 + 23 * 3600)));
        assertEquals("证书还有5小时失效，请及时进行证书更新", DateUtil.describeRemaining(endIn(5 * 3600 + 1800)));
        assertEquals("证书还有10分钟失效，请及时进行证书更新", DateUtil.describeRemaining(endIn(10 * 60 + 30)));
    }
}
