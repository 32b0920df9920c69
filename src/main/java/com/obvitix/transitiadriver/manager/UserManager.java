/*
 * Declares UserManager with no fields or methods, so it holds no state.
 */
package com.obvitix.transitiadriver.manager;

public class UserManager {

}
