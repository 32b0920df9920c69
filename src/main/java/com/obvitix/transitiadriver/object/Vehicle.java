package com.obvitix.transitiadriver.object;

import com.google.android.gms.maps.model.LatLng;

/**
 * A vehicle's identity and last position.
 */
public class Vehicle {

    private String identity;
    private String name;
    private int timestamp;
    private LatLng position;
    private double direction;
    private double speed;

    public Vehicle() {
    }

    public Vehicle(String identity, String name, int timestamp, LatLng position, double direction, double speed) {
        this.identity = identity;
        this.name = name;
        this.timestamp = timestamp;
        this.position = position;
        this.direction = direction;
        this.speed = speed;
    }
}
