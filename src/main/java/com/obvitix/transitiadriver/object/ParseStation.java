/*
 * Maps the Parse class Station to getters for its code and Thai and English names, and turns its
 * latLng geo point into a Maps LatLng.
 */
package com.obvitix.transitiadriver.object;

import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

@ParseClassName("Station")
public class ParseStation extends ParseObject {

    public final static String STATION_CODE = "stationCode";
    public final static String NAME_TH = "nameTH";
    public final static String NAME_EN = "nameEN";
    public final static String LATLNG = "latLng";

    public String getStationCode() {
        return getString(STATION_CODE);
    }

    public String getNameTh() {
        return getString(NAME_TH);
    }

    public String getNameEn() {
        return getString(NAME_EN);
    }

    public LatLng getLATLNG() {
        // A station without latLng gives a null point here, and the next line then throws a
        // NullPointerException.
        ParseGeoPoint point = getParseGeoPoint(LATLNG);
        return new LatLng(point.getLatitude(), point.getLongitude());
    }


}
