/*
 * STAND-IN for the FTDI D2XX Java binding (no served package has it, and no chip is plugged in
 * here). The boards present are named by the system property ftdi.boards, a comma-separated list
 * of serial numbers (e.g. -Dftdi.boards=FT000001,FT000002); each is an "FT245R USB FIFO" whose
 * eight bit-bang pins are kept in memory.
 */
package com.ftdi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FTDevice {
   private static final Map<String, Integer> pins = new ConcurrentHashMap<>();
   private final String serial;
   private boolean open;
   private BitModes bitMode = BitModes.BITMODE_RESET;

   private FTDevice(String serial) {
      this.serial = serial;
   }

   private static List<FTDevice> boards() {
      List<FTDevice> found = new ArrayList<>();
      for(String serial : System.getProperty("ftdi.boards", "").split(",")) {
         if(!serial.isBlank()) {
            found.add(new FTDevice(serial.trim()));
         }
      }
      return found;
   }

   public static List<FTDevice> getDevicesBySerialNumber(String serial) throws FTD2XXException {
      List<FTDevice> found = new ArrayList<>();
      for(FTDevice device : boards()) {
         if(device.serial.equals(serial)) {
            found.add(device);
         }
      }
      return found;
   }

   public static List<FTDevice> getDevicesByDescription(String description) throws FTD2XXException {
      return "FT245R USB FIFO".equals(description) ? boards() : new ArrayList<>();
   }

   public String getDevSerialNumber() {
      return serial;
   }

   public void open() throws FTD2XXException {
      if(!boards().stream().anyMatch(device -> device.serial.equals(serial))) {
         throw new FTD2XXException("device not found: " + serial);
      }
      open = true;
   }

   public void close() throws FTD2XXException {
      open = false;
   }

   public void setBaudRate(long baudRate) throws FTD2XXException {
      check();
   }

   public void setBitMode(byte mask, BitModes mode) throws FTD2XXException {
      check();
      bitMode = mode;
   }

   public int read() throws FTD2XXException {
      check();
      return pins.getOrDefault(serial, 0);
   }

   public void write(int value) throws FTD2XXException {
      check();
      if(bitMode != BitModes.BITMODE_ASYNC_BITBANG) {
         throw new FTD2XXException("not in bit-bang mode");
      }
      pins.put(serial, value & 0xFF);
   }

   private void check() throws FTD2XXException {
      if(!open) {
         throw new FTD2XXException("device not opened");
      }
   }
}
