/*
 * Derives a speed in km/h from two Android location fixes: getSpeed takes the distance between
 * them in kilometres, divides it by the gap between their times converted from milliseconds to
 * hours, and rounds the result to one decimal. durationCompare supplies the gap, using the
 * elapsed-realtime clock on API 17 and up and the fixes' wall-clock times below that.
 */
package com.obvitix.transitiadriver.location;

import android.annotation.TargetApi;
import android.location.Location;
import android.os.Build;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class LocationUtils {

    public static float getSpeed(Location lastLocation, Location currentLocation) {
        float distance_km = currentLocation.distanceTo(lastLocation) / 1000.0f;
        long time_milli = durationCompare(lastLocation, currentLocation);
        // Two fixes with the same time give no speed.
        if (time_milli == 0) {
            return 0;
        }
        float time_hr = milliToHr(time_milli);
        // Example: 0.5 km over 60000 ms gives 0.5 / (1/60) = 30.0 km/h.
        return roundTo1Decimal(distance_km / time_hr);
    }

    public static float roundTo1Decimal(float number) {
        // format to extract one decimal, with no grouping and a dot whatever the locale, so that
        // Float.valueOf reads it back
        DecimalFormat oneDigit = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
        return Float.valueOf(oneDigit.format(number));
    }

    public static float milliToHr(long milli) {
        // Dividing by a double keeps the fraction, so 90000 ms gives 0.025 h.
        return (float) (milli/(60*60*1000d));
    }

    public static long durationCompare(Location lastLocation, Location currentLocation) {
        return Build.VERSION.SDK_INT >= 17 ? age_ms_api_17(lastLocation, currentLocation) : age_ms_api_pre_17(lastLocation, currentLocation);
    }

    @TargetApi(17)
    private static long age_ms_api_17(Location last, Location current) {
        // Nanoseconds divided by 1000000 give milliseconds, the unit milliToHr expects.
        return (current.getElapsedRealtimeNanos() - last.getElapsedRealtimeNanos()) / 1000000;
    }

    private static long age_ms_api_pre_17(Location last, Location currentLocation) {
        return currentLocation.getTime() - last.getTime();
    }

}
