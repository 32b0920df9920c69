/*
 * Extends Vehicle with three display strings, the bus, driver and line names, each read from and
 * written to JSON under the key set by Gson's SerializedName. The no-argument constructor fills
 * the names with placeholder text, while the full constructor passes identity, name, timestamp,
 * position, direction and speed to Vehicle and stores the three names as given.
 */
package com.obvitix.transitiadriver.object;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

public class Bus extends Vehicle {

    @SerializedName("bus_name")
    private String busName;

    @SerializedName("driver_name")
    private String driverName;

    @SerializedName("line_name")
    private String lineName;

    /**
     * Gson uses a no-argument constructor when one exists, so a name missing from the JSON keeps
     * its placeholder.
     */
    public Bus() {
        busName = "No name";
        driverName = "No name";
        lineName = "Unidentify name";
    }
    public Bus(String identity, String name, int timestamp, LatLng position, double direction, double speed,
               String busName, String driverName, String lineName) {

        super(identity, name, timestamp, position, direction, speed);

        this.busName = busName;
        this.driverName = driverName;
        this.lineName = lineName;

    }

    // GETTER SETTER

    public String getBusName() {
        return busName;
    }

    public void setBusName(String busName) {
        this.busName = busName;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getLineName() {
        return lineName;
    }

    public void setLineName(String lineName) {
        this.lineName = lineName;
    }
}
