/*
 * Declares an empty class with no fields or methods.
 */
package com.sysalix.ota.common;

public class JSONParser {
}
