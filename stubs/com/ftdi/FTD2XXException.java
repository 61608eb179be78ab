/*
 * STAND-IN for the FTDI D2XX Java binding's exception (no served package has it).
 */
package com.ftdi;

import java.io.IOException;

public class FTD2XXException extends IOException {
   public FTD2XXException(String message) {
      super(message);
   }
}
