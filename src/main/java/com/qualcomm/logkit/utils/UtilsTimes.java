/*
 * Time helpers. It formats the current time shifted to UTC, with an optional offset in seconds,
 * and schedules or cancels a daily RTC_WAKEUP alarm that broadcasts "upload_runtime" to
 * AlarmReceiver. It also returns the milliseconds between two timestamps written as
 * yyyy-MM-dd_HH-mm-ss-SSS. setAlarmTask and cancelAlarmTask build the same intent and request code
 * 0, so cancel matches the alarm that was set.
 */
package com.qualcomm.logkit.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.qualcomm.logkit.upload.AlarmReceiver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UtilsTimes {

    public static String getCurrentTime(String format) {
        return getCurrentTime(format, 0);
    }

    public static String getCurrentTime(String format, int delta) {
        Calendar mCalendar = Calendar.getInstance();
//		设置当前时区为UTC
        int zoneOffset = mCalendar.get(Calendar.ZONE_OFFSET);
        int dstOffset = mCalendar.get(Calendar.DST_OFFSET);
        // Subtracts the zone and DST offsets from the local fields. For example, at UTC+8 with no
        // DST, a local 20:00 becomes 12:00.
        mCalendar.add(Calendar.MILLISECOND, -(zoneOffset + dstOffset));
        // delta is in seconds and may be negative; 3600 yields the time one hour later.
        mCalendar.add(Calendar.SECOND, delta);

        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(format);
        return mSimpleDateFormat.format(mCalendar.getTime());
    }

    public static void setAlarmTask(Context context, int startTime) {
        Calendar mCalendar = Calendar.getInstance();
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("upload_runtime");
        // Built exactly as in cancelAlarmTask, so the two PendingIntents match.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager am;
        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // set StartTime
        int currentHour = mCalendar.get(Calendar.HOUR_OF_DAY);
        mCalendar.set(Calendar.HOUR_OF_DAY, startTime);
        mCalendar.set(Calendar.MINUTE, 0);
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);
        // If the current hour has reached startTime, the first alarm is pushed to the next day,
        // even within that same hour. At 15:40 with startTime 15 it fires tomorrow at 15:00; at
        // 14:59 it fires today at 15:00. It then repeats every 86,400,000 ms.
        if (currentHour >= startTime) {
            long nextdayStartTime = mCalendar.getTimeInMillis() + (long) (1000 * 60 * 60 * 24);//next day at startTime
            am.setRepeating(AlarmManager.RTC_WAKEUP, nextdayStartTime, 1000 * 60 * 60 * 24, sender);
        } else {
            long thisdayStartTime = mCalendar.getTimeInMillis();//this day at startTime
            am.setRepeating(AlarmManager.RTC_WAKEUP, thisdayStartTime, 1000 * 60 * 60 * 24, sender);
        }
    }

    public static void cancelAlarmTask(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("upload_runtime");
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(sender);
    }

    public static long getTimeDelta(String start, String end) {
        // Returns end minus start in milliseconds, negative when end is earlier. For example,
        // 10-00-00-000 to 10-00-01-500 on the same day gives 1500. If either string fails to
        // parse, the stack trace is printed and 0 is returned.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS");
        Date d1, d2;
        long diff = 0;
        try {
            d1 = df.parse(end);
            d2 = df.parse(start);
            diff = d1.getTime() - d2.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return diff;
    }
}
