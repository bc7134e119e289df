/*
 * Checks that getCurrentTimeSeconds returns the current Unix time in whole seconds, and that
 * formatTime renders a seconds value with a date pattern.
 */
package cn.belrarel.mq.jssprocessor;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DateUtilsTest {

    @Test
    void secondsNowAndFormattingOfSeconds() {
        long before = System.currentTimeMillis() / 1000;
        long now = DateUtils.getCurrentTimeSeconds();
        assertTrue(now >= before && now <= System.currentTimeMillis() / 1000);
        // 1971-02-05 00:00 UTC is the same month in every time zone
        assertEquals("1971-02", DateUtils.formatTime(400L * 86400, "yyyy-MM"));
    }
}
