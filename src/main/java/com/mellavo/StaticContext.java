/*
 * Holds the app-wide services, settings and user JSON as static fields and turns the user's
 * ExpiryDate into a count of days left.
 */
package com.mellavo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class StaticContext {
    public static JSONObject Services;
    public static JSONObject Settings;
    public static JSONObject User;

    /**
     * Parses ExpiryDate in the default time zone, and the day count truncates toward zero: 36
     * hours left gives "1", 12 hours past expiry gives "0". A null User, missing key or bad date
     * gives "n/a".
     */
    public static String getRemainingDays() {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            Date now = new Date();
            Date ends = format.parse(User.getString("ExpiryDate"));
            long dif = ends.getTime() - now.getTime();
            long daysDifference = TimeUnit.DAYS.convert(dif, TimeUnit.MILLISECONDS);
            return String.valueOf(daysDifference);
        } catch (Exception ex) {
            return "n/a";
        }
    }
    private static long getUnitBetweenDates(Date startDate, Date endDate, TimeUnit unit) {
        long timeDiff = endDate.getTime() - startDate.getTime();
        return unit.convert(timeDiff,TimeUnit.MILLISECONDS);
    }
}
