/*
 * STAND-IN for the board maker's HID library (not served anywhere): the native libraries it can
 * use to reach the MCP2200 chip.
 */
package com.alvotro.libs.alvotroHID.Enums;

public enum Libraries {
   HIDAPI, LIBUSB
}
