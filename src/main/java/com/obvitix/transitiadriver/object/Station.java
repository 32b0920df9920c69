package com.obvitix.transitiadriver.object;

import com.google.android.gms.maps.model.LatLng;

/**
 * A station as the stations table keeps it.
 */
public class Station {

    private String objectId;
    private String nameTH;
    private String nameEN;
    private LatLng location;

    public Station() {
    }

    public Station(ParseStation parseStation) {
        objectId = parseStation.getObjectId();
        nameTH = parseStation.getNameTh();
        nameEN = parseStation.getNameEn();
        location = parseStation.getLATLNG();
    }

    // GETTER SETTER

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getNameTH() {
        return nameTH;
    }

    public void setNameTH(String nameTH) {
        this.nameTH = nameTH;
    }

    public String getNameEN() {
        return nameEN;
    }

    public void setNameEN(String nameEN) {
        this.nameEN = nameEN;
    }

    public LatLng getLocation() {
        return location;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }
}
