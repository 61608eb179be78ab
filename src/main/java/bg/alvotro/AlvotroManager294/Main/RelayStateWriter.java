/*
 * Sends the device's current relay states as one five-byte command and waits up to 2000 ms for a
 * five-byte reply. It reports through the device status: 4 on success, and 1 on a serial error or
 * timeout, after which the port is closed. finished is set at the end on every path so the waiting
 * caller can continue.
 */
package bg.alvotro.AlvotroManager294.Main;

import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

final class RelayStateWriter extends Thread {
  volatile boolean finished = false;
  private SerialRelayDevice device;

  RelayStateWriter(SerialRelayDevice device) {
    this.device = device;
  }

  @Override
  public final void run() {
    // Packet: 'x', two relay state bytes, "//" terminator
    byte[] packet = new byte[5];
    packet[0] = 120;
    packet[1] = 0;
    packet[2] = 0;
    packet[3] = 47;
    packet[4] = 47;

    // A '1' in invertOutputs flips the state first. Each relay then sets or clears its pin's bit
    // in byte 1 + i / 8: for i = 10, pin bit "2" and state 1, packet[2] gains 1 << 2 = 4.
    for (int i = 0; i < this.device.settings.outputPins.size(); ++i) {
      int state = this.device.states[i];
      String pin = (String) this.device.settings.outputPins.get(i);
      String bitText = pin.substring(pin.indexOf(".") + 1, pin.length());
      if (this.device.settings.writeInvert.charAt(i) == '1') {
        if (state == 0) {
          state = 1;
        } else {
          state = 0;
        }
      }

      if (state == 1) {
        packet[1 + i / 8] = (byte) (packet[1 + i / 8] | 1 << Integer.parseInt(bitText));
      } else {
        packet[1 + i / 8] = (byte) (packet[1 + i / 8] & ~(1 << Integer.parseInt(bitText)));
      }
    }

    try {
      this.device.serialPort.writeBytes(packet);
      this.device.serialPort.readBytes(5, 2000);
      this.device.setState(4);
      this.device.updateControls();
    } catch (NumberFormatException e) {
    } catch (SerialPortException e) {
      this.device.setState(1);
      this.device.updateControls();

      try {
        this.device.serialPort.closePort();
      } catch (SerialPortException closeError) {
      }
    } catch (SerialPortTimeoutException e) {
      this.device.setState(1);
      this.device.updateControls();

      try {
        this.device.serialPort.closePort();
      } catch (SerialPortException closeError) {
      }
    }

    this.finished = true;
  }
}
