/*
 * Opens the device's port again on its own thread, exactly as PortOpener does. status is 0 on
 * success, or 1 after a failure, when the port is closed quietly.
 */
package bg.alvotro.AlvotroManager294.Main;

import bg.alvotro.AlvotroManager294.Main.constants.AppConstants;

import jssc.SerialPort;
import jssc.SerialPortException;

final class PortReopener extends Thread {
  int status;
  volatile boolean finished = false;
  int errorCode = -1;
  private SerialRelayDevice device;

  PortReopener(SerialRelayDevice device) {
    this.device = device;
  }

  @Override
  public final void run() {
    try {
      this.device.serialPort = new SerialPort(this.device.portName);
      this.device.serialPort.openPort();
      this.device.serialPort.setParams(Integer.parseInt(AppConstants.baudRates[this.device.baudIndex]), SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
    } catch (SerialPortException e) {
      try {
        this.device.serialPort.closePort();
      } catch (SerialPortException closeError) {
      }

      // finished is set after status on both paths, so the polling caller never reads a stale
      // status.
      this.status = 1;
      this.finished = true;
      return;
    }

    this.status = 0;
    this.finished = true;
  }
}
