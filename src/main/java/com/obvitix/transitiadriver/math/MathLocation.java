package com.obvitix.transitiadriver.math;

public class MathLocation {

    /**
     * Initial great-circle bearing from point 1 to point 2, in degrees clockwise from north.
     * Example: (0,0) to (0,1) gives 90. Adding 360 and taking the remainder maps atan2's -90 to
     * 270.
     */
    public static double bearing(double lat1, double lon1, double lat2, double lon2){
        double latitude1 = Math.toRadians(lat1);
        double latitude2 = Math.toRadians(lat2);
        double longDiff= Math.toRadians(lon2-lon1);
        double y= Math.sin(longDiff)*Math.cos(latitude2);
        double x=Math.cos(latitude1)*Math.sin(latitude2)-Math.sin(latitude1)*Math.cos(latitude2)*Math.cos(longDiff);

        return (Math.toDegrees(Math.atan2(y, x))+360)%360;
    }

    public static double locationDecimalRounding(double num) {
        // Keeps six decimals, about 0.1 m of latitude. Example: 13.7563309 becomes 13.756331.
        return Math.round(num * 1000000d) / 1000000d;
    }
}
