/*
 * Shifts dates by whole calendar days, keeping the time of day; 31 January plus 1 gives 1
 * February.
 */
package kd.fi.arapcommon.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {
    /** 日期加若干天，负数为往前 */
    public static Date getNextDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
