/*
 * STAND-IN for the board maker's HID library for MCP2200 relay boards (not served anywhere, and no
 * board is plugged in here). The boards present are named by the system property hid.boards, a
 * comma-separated list of serial numbers (e.g. -Dhid.boards=HID0001,HID0002); each board's eight
 * I/O pins are kept in memory.
 */
package com.alvotro.libs.alvotroHID.Devices;

import com.alvotro.libs.alvotroHID.Enums.Libraries;
import com.alvotro.libs.alvotroHID.Enums.Status;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class hidDevMCP2200 {
   private static final Map<String, Byte> pins = new ConcurrentHashMap<>();
   private String serial;

   public hidDevMCP2200() {
      this(Libraries.HIDAPI, 1000);
   }

   public hidDevMCP2200(Libraries library, int timeout) {
   }

   public ArrayList ListAllDevices_SerialNumber() {
      ArrayList found = new ArrayList();
      for(String serial : System.getProperty("hid.boards", "").split(",")) {
         if(!serial.isBlank()) {
            found.add(serial.trim());
         }
      }
      return found;
   }

   public Status openBySerialNumber(String serialNumber) {
      if(!ListAllDevices_SerialNumber().contains(serialNumber)) {
         return Status.HID_NOT_FOUND;
      }
      serial = serialNumber;
      return Status.HID_OK;
   }

   public void close() {
      serial = null;
   }

   public Status WriteIODirections(byte directions) {
      return serial == null ? Status.HID_NOT_OPEN : Status.HID_OK;
   }

   public byte ReadInputsOutputs() {
      if(serial == null) {
         throw new IllegalStateException("device not open");
      }
      return pins.getOrDefault(serial, (byte)0);
   }

   public Status WreiteDefaultOutputs(byte outputs) {
      if(serial == null) {
         return Status.HID_NOT_OPEN;
      }
      pins.put(serial, outputs);
      return Status.HID_OK;
   }
}
