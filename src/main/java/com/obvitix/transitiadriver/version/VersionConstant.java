/*
 * Declares an empty class with no fields or methods.
 */
package com.obvitix.transitiadriver.version;

public class VersionConstant {
}
