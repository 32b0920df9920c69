/*
 * Describes one bus line, with its id, Thai and English names, path, direction and bus type and
 * detail text, each field mapped to a JSON key through Gson SerializedName so the line list
 * returned by the service can be read into it. addView has no such key and is false unless the
 * eight-argument constructor or setAddView sets it. toString prints every field, addView included.
 */
package com.obvitix.transitiadriver.object;

import com.google.gson.annotations.SerializedName;

public class LineInfo {

    /**
     * The JSON key "id" lands here, and BusItem copies it into its lineId.
     */
    @SerializedName("id") private String objectId;

    @SerializedName("name_th") private String nameTH;
    @SerializedName("name_en") private String nameEN;
    @SerializedName("path_type") private String pathType;
    @SerializedName("direction_type") private String directionType;
    @SerializedName("bus_type") private String busType;

    @SerializedName("detail") private String detail;

    /**
     * Defaults to false; only the eight-argument constructor and the setter change it.
     */
    private boolean addView = false;

    /**
     * Sets only the Thai name and detail, the two fields LineInfoComparator sorts by; every other
     * string stays null.
     */
    public LineInfo(String nameTH, String detail) {
        this.nameTH = nameTH;
        this.detail = detail;
    }

    public LineInfo(String objectId, String nameTH, String nameEN, String pathType, String directionType, String busType, String detail) {
        this.objectId = objectId;
        this.nameTH = nameTH;
        this.nameEN = nameEN;

        this.pathType = pathType;
        this.directionType = directionType;
        this.busType = busType;

        this.detail = detail;
    }

    public LineInfo(String objectId, String nameTH, String nameEN, String pathType, String directionType, String busType, String detail, boolean addView) {
        this.objectId = objectId;
        this.nameTH = nameTH;
        this.nameEN = nameEN;

        this.pathType = pathType;
        this.directionType = directionType;
        this.busType = busType;

        this.detail = detail;

        this.addView = addView;
    }

    public LineInfo() {
        // Starts every string field as an empty string instead of null.
        this("", "", "", "", "", "", "");
    }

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

    public String getPathType() {
        return pathType;
    }

    public void setPathType(String pathType) {
        this.pathType = pathType;
    }

    public String getDirectionType() {
        return directionType;
    }

    public void setDirectionType(String directionType) {
        this.directionType = directionType;
    }

    public String getBusType() {
        return busType;
    }

    public void setBusType(String busType) {
        this.busType = busType;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public boolean isAddView() {
        return this.addView;
    }

    public void setAddView(boolean addView) {
        this.addView = addView;
    }

    @Override
    public String toString() {
        return "LineInfo{" +
                "objectId='" + objectId + '\'' +
                ", nameTH='" + nameTH + '\'' +
                ", nameEN='" + nameEN + '\'' +
                ", pathType='" + pathType + '\'' +
                ", directionType='" + directionType + '\'' +
                ", busType='" + busType + '\'' +
                ", detail='" + detail + '\'' +
                ", addView=" + addView +
                '}';
    }
}
