/*
 * Formats a Date as localized date and time text, and replaces the date part with a "today" or
 * "yesterday" string when the date falls on the current or previous local day. Day numbers come
 * from epoch milliseconds, shifted by the current zone and DST offsets and divided by one day.
 */
package com.peldatra.vsapp.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.peldatra.vsapp.R;

import java.util.Calendar;
import java.util.Date;

public class DateFormatUtil {

  public static String getDateTimeStringWithTodayYesterday(Context context, Date dt) {
    Calendar cl = Calendar.getInstance();
    long time_offset = cl.get(Calendar.ZONE_OFFSET) + cl.get(Calendar.DST_OFFSET);
    long day1 = (System.currentTimeMillis() + time_offset)/DateUtils.DAY_IN_MILLIS;
    long day2 = (dt.getTime() + time_offset)/DateUtils.DAY_IN_MILLIS;
    // A future dt gives a negative difference and falls through to the full date format.
    long day_diff = day1 - day2;
    String date_str;
    if (day_diff == 0) {
      date_str = context.getString(R.string.today) + " " + DateFormat.getTimeFormat(context).format(dt);
    } else if (day_diff == 1) {
      date_str = context.getString(R.string.yesterday) + " " + DateFormat.getTimeFormat(context).format(dt);
    } else {
      date_str = DateFormat.getDateFormat(context).format(dt) + " " + DateFormat.getTimeFormat(context).format(dt);
    }
    return date_str;
  }

  public static String getDateTimeString(Context context, Date dt) {
    return DateFormat.getDateFormat(context).format(dt) + " " + DateFormat.getTimeFormat(context).format(dt); 
  }

}
