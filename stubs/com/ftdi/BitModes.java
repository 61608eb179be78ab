/*
 * STAND-IN for the FTDI D2XX Java binding's bit modes (no served package has it).
 */
package com.ftdi;

public enum BitModes {
   BITMODE_RESET, BITMODE_ASYNC_BITBANG
}
