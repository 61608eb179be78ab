/*
 * Drives a relay board over a serial (virtual COM) port through the jssc library, and keeps the
 * Swing main window's connection controls in step with it. Opening, reopening and writing each run
 * on a helper thread. The caller still blocks, sleeping in 1 ms steps until that thread sets its
 * finished flag. Reading runs on the calling thread and waits on the shared StartPoint.started
 * flag. Relay states travel as bit fields: each relay's bit number comes from its pin string in
 * the settings, and a relay's state can be inverted.
 */
package bg.alvotro.AlvotroManager294.Main;

import bg.alvotro.AlvotroManager294.Main.constants.AppConstants;

import java.awt.EventQueue;
import java.util.Timer;

import javax.swing.JOptionPane;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;
import jssc.SerialPortTimeoutException;

public final class SerialRelayDevice extends RelayDevice {
  /**
   * Created by PortOpener or PortReopener; it stays null until one of them runs, and closePort
   * tolerates that.
   */
  public SerialPort serialPort;
  public RelayConfig settings = new RelayConfig();
  public String portName;
  public int baudIndex;
  private String pulseMode, deviceMode, portTypeIndex, portIndex, baudRateIndex;

  /**
   * Builds the per-relay arrays, default names from "Relay 1" upward, all relays enabled, and the
   * helper pollers and models. It then starts a timer that runs the inherited timerTask every 10
   * ms from now on.
   */
  public SerialRelayDevice(RelayConfig settings) {
    this.settings = settings;
    // countText must hold a decimal integer, or parseInt throws NumberFormatException out of the
    // constructor; every per-relay array below uses this length.
    this.relayCount = Integer.parseInt(this.settings.relayCount);
    this.states = new int[this.relayCount];
    this.labels = new String[this.relayCount];
    this.prevStates = new int[this.relayCount];
    // Five schedule slots per relay.
    this.relayTimes = new int[this.relayCount][5];
    this.pulseMode = settings.pulseMode;
    this.deviceMode = settings.deviceMode;
    this.portTypeIndex = settings.portTypeIndex;
    this.portIndex = settings.portIndex;
    this.baudRateIndex = settings.baudRateIndex;
    this.baudIndex = settings.baudIndex;

    int i;
    for (i = 0; i < this.relayCount; ++i) {
      this.labels[i] = "Relay " + (i + 1);
    }

    this.relayEnabled = new boolean[this.relayCount];

    for (i = 0; i < this.relayCount; ++i) {
      this.relayEnabled[i] = true;
    }

    this.inputPoller = new InputPoller(this, this.relayCount);
    this.outputPoller = new OutputPoller(this, this.relayCount);
    this.connectionWatcher = new ConnectionWatcher(this);
    this.pollTask = new PollTask(this, this.relayCount);
    this.outputModel = new RelayOutputModel(this, this.relayCount);
    this.timer = new Timer();
    this.timer.scheduleAtFixedRate(this.timerTask, 0L, 10L);
  }

  @Override
  public final int connect() {
    // The opener thread stores the new port in serialPort; its status is 0 when the port opened
    // and its parameters were set, and 1 otherwise.
    PortOpener portOpener = new PortOpener(this);
    portOpener.start();

    // Polls every 1 ms and swallows interrupts, so the wait ends only when the thread reports
    // finished.
    while (!portOpener.finished) {
      try {
        Thread.sleep(1L);
      } catch (InterruptedException e) {
      }
    }

    // A value other than -1 in errorCode shows a warning naming the port; the status is returned
    // either way.
    if (portOpener.errorCode != -1) {
      Messages.show("The device with serial ID:" + this.portName + " is not compatible with this DRM software because it is not found in DAE database.\nTo solve this issue, you have to either contact with us at support@relay-vendor.example either with the seller of this device!", "Warning!", JOptionPane.ERROR_MESSAGE);
    }

    return portOpener.status;
  }

  @Override
  public final int connectWaiting() {
    // Same flow as openPort, using PortReopener.
    PortReopener portReopener = new PortReopener(this);
    portReopener.start();

    while (!portReopener.finished) {
      try {
        Thread.sleep(1L);
      } catch (InterruptedException e) {
      }
    }

    if (portReopener.errorCode != -1) {
      Messages.show("The device with serial ID:" + this.portName + " is not compatible with this DRM software because it is not found in DAE database.\nTo solve this issue, you have to either contact with us at support@relay-vendor.example either with the seller of this device!", "Warning!", JOptionPane.ERROR_MESSAGE);
    }

    return portReopener.status;
  }

  @Override
  public final void saveSettings() {
  }

  @Override
  public final String validate() {
    return "ok";
  }

  @Override
  public final int disconnect() {
    StartPoint.mainFrame.portCombo.getSelectedIndex();

    try {
      // A port that was never opened raises NullPointerException, which is swallowed like a close
      // failure, so the method returns 2 on every path.
      this.serialPort.closePort();
    } catch (SerialPortException e) {
    } catch (NullPointerException e) {
    }

    return 2;
  }

  @Override
  public final void savePort() {
    this.baudIndex = StartPoint.mainFrame.baudCombo.getSelectedIndex();
  }

  @Override
  public final void updateControls() {
    // Touches the window only when this object is the device currently selected in deviceCombo;
    // otherwise it does nothing.
    if (StartPoint.mainFrame.deviceList.getSelectedIndex() >= 0 && this.equals(StartPoint.mainFrame.devices.get(StartPoint.mainFrame.deviceList.getSelectedIndex()))) {
      StartPoint.mainFrame.deviceLabel.setBounds(5, 30, 90, 20);
      StartPoint.mainFrame.deviceLabel.setText("VCP Device");
      StartPoint.mainFrame.deviceLabel.setVisible(true);
      StartPoint.mainFrame.baudLabel.setBounds(5, 55, 90, 20);
      StartPoint.mainFrame.baudLabel.setText("Baud rate");
      StartPoint.mainFrame.baudLabel.setVisible(true);
      StartPoint.mainFrame.portCombo.setBounds(95, 30, 290, 20);
      StartPoint.mainFrame.baudCombo.setBounds(95, 55, 290, 20);
      StartPoint.mainFrame.portCombo.setVisible(true);
      StartPoint.mainFrame.baudCombo.setVisible(true);
      // The baud list is cleared and refilled with the first ten entries of
      // AppConstants.baudRates.
      StartPoint.mainFrame.baudCombo.removeAllItems();

      for (int i = 0; i < AppConstants.baudRates.length; ++i) {
        StartPoint.mainFrame.baudCombo.addItem(AppConstants.baudRates[i]);
      }
      StartPoint.mainFrame.baudCombo.setSelectedIndex(this.baudIndex);

      StartPoint.mainFrame.serialLabel1.setVisible(false);
      StartPoint.mainFrame.serialLabel2.setVisible(false);
      StartPoint.mainFrame.serialLabel3.setVisible(false);
      // Modes 0, 1 and 4 lock the port and baud combos, show only the current port name and label
      // the button Close. Modes 2 and 3 unlock them and label it Open. Any other value leaves
      // these controls as they were.
      switch (this.state) {
        case 0:
          StartPoint.mainFrame.portCombo.removeAllItems();
          StartPoint.mainFrame.portCombo.addItem(this.portName);
          StartPoint.mainFrame.portCombo.setEnabled(false);
          StartPoint.mainFrame.baudCombo.setEnabled(false);
          StartPoint.mainFrame.toggleButton.setText("Close");
          break;
        case 1:
          StartPoint.mainFrame.portCombo.removeAllItems();
          StartPoint.mainFrame.portCombo.addItem(this.portName);
          StartPoint.mainFrame.portCombo.setEnabled(false);
          StartPoint.mainFrame.baudCombo.setEnabled(false);
          StartPoint.mainFrame.toggleButton.setText("Close");
          break;
        case 2:
          StartPoint.mainFrame.portCombo.setEnabled(true);
          StartPoint.mainFrame.baudCombo.setEnabled(true);
          StartPoint.mainFrame.toggleButton.setText("Open");
          break;
        case 3:
          StartPoint.mainFrame.portCombo.setEnabled(true);
          StartPoint.mainFrame.baudCombo.setEnabled(true);
          StartPoint.mainFrame.toggleButton.setText("Open");
          break;
        case 4:
          StartPoint.mainFrame.portCombo.removeAllItems();
          StartPoint.mainFrame.portCombo.addItem(this.portName);
          StartPoint.mainFrame.portCombo.setEnabled(false);
          StartPoint.mainFrame.baudCombo.setEnabled(false);
          StartPoint.mainFrame.toggleButton.setText("Close");
      }

      // The port-list refresh is queued on the Swing event thread; PortRefresher skips it in the
      // locked modes.
      EventQueue.invokeLater(new PortRefresher(this));
    }

  }

  @Override
  public final int[] readRelays() {
    // Query command; the device answers with two state bytes
    String request = "ask//";
    // Starts all zero, and is returned that way or partly filled when parsing fails.
    int[] states = new int[this.relayCount];

    // StartPoint.started is a busy flag shared with other callers: wait in 10 ms steps until it is
    // clear, claiming it in the same step, before talking to the port.
    while (!StartPoint.claimStarted()) {
      try {
        Thread.sleep(10L);
      } catch (InterruptedException e) {
      }
    }

    try {
      this.serialPort.writeBytes(request.getBytes());
      // Reads exactly two bytes with a 2000 ms timeout; relays 0–7 use the first byte and relays
      // 8–15 the second.
      byte[] response = this.serialPort.readBytes(2, 2000);

      for (int i = 0; i < this.settings.inputPins.size(); ++i) {
        String pin = (String) this.settings.inputPins.get(i);
        // The bit number is the text after the first dot of the pin string. For "2.5", bitText is
        // "5", so the mask is 1 << 5 = 32, and the relay reads 1 when that bit of its byte is set.
        String bitText = pin.substring(pin.indexOf(".") + 1, pin.length());
        states[i] = (response[i / 8] & 1L << Integer.parseInt(bitText)) == 0L ? 0 : 1;
        // A '1' at this relay's position in invertStates flips the reported state.
        if (this.settings.readInvert.charAt(i) == '1') {
          if (states[i] == 1) {
            states[i] = 0;
          } else {
            states[i] = 1;
          }
        }
      }

      // Status 4 is set and the controls refreshed only after a full read. A serial error or
      // timeout returns the states already shown; on a port still open it also gives status 1 and
      // closes the port, as RelayStateWriter does. A port that disconnect closed stays closed.
      this.setState(4);
      this.updateControls();
    } catch (NumberFormatException e) {
    } catch (SerialPortException | SerialPortTimeoutException e) {
      states = this.states;

      if (this.serialPort.isOpened()) {
        this.setState(1);
        this.updateControls();

        try {
          this.serialPort.closePort();
        } catch (SerialPortException closeError) {
        }
      }
    }

    // Reached on every path, because all exceptions from the exchange are caught above, so waiting
    // readers can proceed.
    StartPoint.started = false;
    return states;
  }

  @Override
  public final int saveHost() {
    return 0;
  }

  @Override
  public final void writeRelays(int[] states) {
    // The writer builds its packet from this.relayStates, so the new states must already be stored
    // there before this call.
    RelayStateWriter writer = new RelayStateWriter(this);
    writer.start();

    // Blocks in 1 ms steps until the writer has sent the packet and either read the reply or given
    // up.
    while (!writer.finished) {
      try {
        Thread.sleep(1L);
      } catch (InterruptedException e) {
      }
    }

  }

  @Override
  public final void refreshDeviceList() {
    StartPoint.mainFrame.portCombo.removeAllItems();
    // Replaces the combo's contents with the serial port names jssc finds on the system right now.
    String[] portNames = SerialPortList.getPortNames();

    for (int i = 0; i < portNames.length; ++i) {
      StartPoint.mainFrame.portCombo.addItem(portNames[i]);
    }

  }

  @Override
  public final void onClose() {
    // Same as onBaudRateChanged; baudIndex picks the baud rate the opener threads apply.
    this.baudIndex = StartPoint.mainFrame.baudCombo.getSelectedIndex();
  }

  @Override
  public final void selectDevice() {
    // Throws NullPointerException when the combo has no selection; portName is the port PortOpener
    // opens next.
    this.portName = StartPoint.mainFrame.portCombo.getSelectedItem().toString();
  }
}
