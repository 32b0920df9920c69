/*
 * Holds one bus's line assignment: licence plate, Thai and English line names, line id, path,
 * direction and bus type, detail text and a user object id, mostly under Gson SerializedName keys.
 * It is built from raw strings, or from a LineInfo plus a licence and ParseUser, and toLineInfo
 * turns it back into a LineInfo carrying every line field but not the licence, user key or timing
 * counters.
 */
package com.obvitix.transitiadriver.object;

import com.google.gson.annotations.SerializedName;
import com.parse.ParseUser;

public class BusItem {

    @SerializedName("license_no") private String licenseNo;
    /**
     * Filled from the driverId argument; the LineInfo constructor passes the ParseUser's object id
     * here.
     */
    private String userObjectKey;
    @SerializedName("line_th") private String lineTH;
    @SerializedName("line_en") private String lineEn;
    @SerializedName("line_id") private String lineId;
    @SerializedName("path_type") private String pathType;
    @SerializedName("direction_type") private String directionType;
    @SerializedName("type") private String type;
    /**
     * -1 marks timeElapse and timestamp as unset; no constructor changes them, only the setters.
     */
    private int timeElapse = -1;
    private int timestamp = -1;

    @SerializedName("detailtype") private String detail;

    /**
     * Leaves lineId, pathType and detail null; the direction and bus type go into directionType
     * and type.
     */
    public BusItem(String licence, String lineTH, String lineEN,
            String direction_type, String bus_type,
            String line_startStopId, String line_stopStopId, String driverId) {


        this.licenseNo = licence;
        this.lineTH = lineTH;
        this.lineEn = lineEN;
        this.directionType = direction_type;
        this.type = bus_type;
        this.userObjectKey = driverId;

    }

    public BusItem(String licence, String lineNoTH, String lineNoEN, String lineId, String pathType, String direction_type,
                   String bus_type, String line_detail, String driverId) {

        this.licenseNo = licence;
        this.lineTH = lineNoTH;
        this.lineEn = lineNoEN;
        this.lineId = lineId;
        this.pathType = pathType;
        this.directionType = direction_type;
        this.type = bus_type;
        this.detail = line_detail;
        this.userObjectKey = driverId;

    }

    /**
     * Goes through the eight-argument constructor, so lineId, pathType and detail stay null, and
     * the user key becomes the four-letter string "null", not a null reference.
     */
    public BusItem() {
        this("XX-XXXX", "X", "X", "normal", "uncategorize", "null", "null", "null");
    }

    /**
     * Copies the LineInfo's objectId into lineId and its busType into type; neither argument may
     * be null, since their getters are called directly.
     */
    public BusItem(LineInfo lineInfo, String licence, ParseUser parseUser) {
        this(licence, lineInfo.getNameTH(), lineInfo.getNameEN(), lineInfo.getObjectId(), lineInfo.getPathType(),
                lineInfo.getDirectionType(), lineInfo.getBusType(), lineInfo.getDetail(), parseUser.getObjectId());
    }

    /**
     * The seven-argument LineInfo constructor leaves addView at false, so a round trip from a
     * LineInfo with addView true comes back false.
     */
    public LineInfo toLineInfo() {
        return new LineInfo(getLineId(), getLineTH(), getLineEn(), getPathType(),
                getDirectionType(), getType(), getDetail());
    }

    public String getLicenseNo() {
        return licenseNo;
    }

    public void setLicenseNo(String licenseNo) {
        this.licenseNo = licenseNo;
    }

    public String getLineTH() {
        return lineTH;
    }

    public void setLineTH(String lineTH) {
        this.lineTH = lineTH;
    }

    public String getLineEn() {
        return lineEn;
    }

    public void setLineEn(String lineEn) {
        this.lineEn = lineEn;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public int getTimeElapse() {
        return timeElapse;
    }

    public void setTimeElapse(int timeElapse) {
        this.timeElapse = timeElapse;
    }

    public String getUserObjectKey() {
        return userObjectKey;
    }

    public void setUserObjectKey(String userObjectKey) {
        this.userObjectKey = userObjectKey;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public String getLineId() {
        return lineId;
    }

    public void setLineId(String lineId) {
        this.lineId = lineId;
    }
}
