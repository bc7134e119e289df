/*
 * Converts between epoch seconds and formatted text; formatTime multiplies by 1000 because Date
 * expects milliseconds.
 */
package cn.belrarel.mq.jssprocessor;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public static Long getCurrentTimeSeconds(){
        return System.currentTimeMillis() / 1000L;
    }

    public static String formatTime(Long timeStampSeconds, String format){
        return new SimpleDateFormat(format).format(new Date(timeStampSeconds * 1000L));
    }
}
