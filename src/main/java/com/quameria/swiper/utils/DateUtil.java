package com.quameria.swiper.utils;

import java.util.Calendar;
import java.util.List;

public class DateUtil {

    /**
     * Fills the week intervals (Monday to Sunday) that together cover start..end, in order, each
     * begin..end inclusive in milliseconds; the first begins at start and the last ends at end.
     */
    public static void getIntervalTimeByWeek(long start, long end, List<Long> beginList, List<Long> endList) {
        long begin = start;
        while (begin <= end) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(begin);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Days since Monday: Monday gives 0, Sunday 6.
            int daysFromMonday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            calendar.add(Calendar.DAY_OF_MONTH, 7 - daysFromMonday);
            long weekEnd = Math.min(calendar.getTimeInMillis() - 1, end);
            beginList.add(begin);
            endList.add(weekEnd);
            begin = weekEnd + 1;
        }
    }
}
