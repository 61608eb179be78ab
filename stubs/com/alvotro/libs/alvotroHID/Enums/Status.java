/*
 * STAND-IN for the board maker's HID library (not served anywhere): results of its calls.
 */
package com.alvotro.libs.alvotroHID.Enums;

public enum Status {
   HID_OK, HID_NOT_FOUND, HID_NOT_OPEN
}
