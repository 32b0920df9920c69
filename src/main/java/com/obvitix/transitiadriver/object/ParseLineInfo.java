/*
 * Maps the Parse class LineNoInfo to typed getters: each string getter reads the column named by
 * one of the public constants, and the two station getters cast the stationA and stationB pointers
 * to ParseStation.
 */
package com.obvitix.transitiadriver.object;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("LineNoInfo")
public class ParseLineInfo extends ParseObject {

    public final static String LINE_NO = "lineNo";
    public final static String TRAVEL_TYPE  = "travelType";
    public final static String BUS_TYPE = "busType";
    public final static String LINE_DETAIL = "lineDetail";
    public final static String STATION_START = "stationA";
    public final static String STATION_STOP = "stationB";
    public final static String LINE_NO_EN = "lineNoEN";


    public String getLineNo() {
        return getString(LINE_NO);
    }

    public String getLineNoEn() {
        return getString(LINE_NO_EN);
    }

    public String getTravelType() {
        return getString(TRAVEL_TYPE);
    }

    public String getBusType() {
        return getString(BUS_TYPE);
    }

    public String getLineDetail() {
        return getString(LINE_DETAIL);
    }

    public ParseStation getStationStart() {
        // The cast holds only when ParseStation is registered as a Parse subclass, so Parse builds
        // the pointed object as that type.
        return (ParseStation) getParseObject(STATION_START);
    }

    public ParseStation getStationStop() {
        return (ParseStation) getParseObject(STATION_STOP);
    }


}
