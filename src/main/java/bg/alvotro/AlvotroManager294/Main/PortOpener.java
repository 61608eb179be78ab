/*
 * Opens the device's port on its own thread for a caller that polls finished. status is 0 on
 * success, or 1 after a failed open or parameter set, when the port is closed quietly.
 */
package bg.alvotro.AlvotroManager294.Main;

import bg.alvotro.AlvotroManager294.Main.constants.AppConstants;

import jssc.SerialPort;
import jssc.SerialPortException;

final class PortOpener extends Thread {
  int status;
  volatile boolean finished = false;
  int errorCode = -1;
  private SerialRelayDevice device;

  PortOpener(SerialRelayDevice device) {
    this.device = device;
  }

  @Override
  public final void run() {
    try {
      this.device.serialPort = new SerialPort(this.device.portName);
      this.device.serialPort.openPort();
      // The baud rate is parsed from AppConstants.baudRates at baudIndex, with 8 data bits, 1 stop
      // bit and parity 0 (none in jssc).
      this.device.serialPort.setParams(Integer.parseInt(AppConstants.baudRates[this.device.baudIndex]), SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
    } catch (SerialPortException e) {
      try {
        this.device.serialPort.closePort();
      } catch (SerialPortException closeError) {
      }

      this.status = 1;
      this.finished = true;
      return;
    }

    this.status = 0;
    this.finished = true;
  }
}
