/*
 * Holds one shared int constant, REQUEST_FINE_LOCATION, set to zero.
 */
package com.obvitix.transitiadriver.helper;

public class PermissionRequestCode {
    public final static int REQUEST_FINE_LOCATION = 0;
}
