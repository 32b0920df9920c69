/*
 * Holds the base address of the HTTP API as a static string.
 */
package com.obvitix.transitiadriver.network;

public class NetworkConstant {

    public static String API_URL = "https://api2.busline.example";

}
