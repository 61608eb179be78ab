/*
 * Drives a USB HID relay board through the hidDevMCP2200 library and keeps the shared main-window
 * controls in step with the board's connection state. scanDevices builds the device object from
 * the selected library and fills the device combo with serials not already open, selectDevice
 * takes the serial back out of the chosen entry, and open or reconnect then opens that serial,
 * checks its registration and records the outcome as a state code. readStates and writeStates map
 * configured "group.pin" strings onto bits of a single I/O byte, applying per-relay inversion.
 * Every state-changing path ends with setState followed by updateControls, and
 * mainFrame.openDevices is the shared list of serials currently held open.
 */
package bg.alvotro.AlvotroManager294.Main;

import com.alvotro.libs.alvotroHID.Devices.hidDevMCP2200;
import com.alvotro.libs.alvotroHID.Enums.Libraries;
import com.alvotro.libs.alvotroHID.Enums.Status;

import java.util.ArrayList;
import java.util.Timer;

import javax.swing.JOptionPane;

public final class HidRelayDevice extends RelayDevice {

    /**
     * Configuration this device was built from; readStates and writeStates take their pin lists
     * and inversion masks from it.
     */
    private RelayConfig config;
    /**
     * Created only in scanDevices, so open, reconnect, readStates and writeStates need a scan
     * first; without one, open and reconnect fall into their NullPointerException branch, which
     * keeps the current state.
     */
    private hidDevMCP2200 device;
    private String serialNumber;
    private int libraryIndex;

    /**
     * Sizes every per-relay array from config.count, so a non-numeric count throws
     * NumberFormatException here. Labels default to "Relay 1" … "Relay n" and every relay starts
     * enabled. The timer is started last, once all arrays and helpers exist, and runs the
     * inherited timerTask every 10 ms from time zero.
     */
    public HidRelayDevice(RelayConfig config) {
        this.config = config;
        relayCount = Integer.parseInt(this.config.relayCount);
        states = new int[relayCount];
        labels = new String[relayCount];
        pins = new int[relayCount];
        relayTimes = new int[relayCount][5];
        kind = this.config.kind;
        label = this.config.name;
        model = this.config.model;
        version = this.config.version;
        name = this.config.name;
        for (int i = 0; i < relayCount; ++i) {
            labels[i] = "Relay " + (i + 1);
        }
        relayEnabled = new boolean[relayCount];
        for (int i = 0; i < relayCount; ++i) {
            relayEnabled[i] = true;
        }
        inputPoller = new InputPoller(this, relayCount);
        outputPoller = new OutputPoller(this, relayCount);
        connectionWatcher = new ConnectionWatcher(this);
        pollTask = new PollTask(this, relayCount);
        outputModel = new RelayOutputModel(this, relayCount);
        timer = new Timer();
        timer.scheduleAtFixedRate(timerTask, 0L, 10L);
    }

    @Override
    public final String validate() {
        return "ok";
    }

    @Override
    public final int connect() {
        // -1 means no dialog; 21 and 22 pick the two warnings shown after the try, and 16 marks a
        // NullPointerException that shows nothing.
        int messageCode = -1;
        StartPoint.mainFrame.deviceCombo.getSelectedIndex();
        int state;
        // The "Click Refresh..." placeholder that state 3 puts in the combo yields the serial
        // "Refresh..." through selectDevice's split, so no board was chosen and the method goes to
        // state 3 with a prompt.
        if (!this.serialNumber.contains("Refresh")) {
            try {
                // The board is opened before the registration check, so the check decides the
                // result even when opening succeeded. Codes "0" and "1" accept, "2"/"3" and "4"
                // refuse with different warnings, and any other code refuses silently with state
                // 2.
                final Status hidstatus = this.device.openBySerialNumber(this.serialNumber);
                final RegistrationManager checkManager = new RegistrationManager();
                final String checkResult = checkManager.checkRegistration(this.serialNumber);
                if (checkResult.equalsIgnoreCase("0") || checkResult.equalsIgnoreCase("1")) {
                    if (hidstatus != Status.HID_OK) {
                        state = 1;
                        StartPoint.mainFrame.openDevices.remove(this.serialNumber);
                    } else {
                        state = 0;
                        // The contains test keeps the serial from being listed twice when an
                        // already open board is opened again.
                        if (!StartPoint.mainFrame.openDevices.contains(this.serialNumber)) {
                            StartPoint.mainFrame.openDevices.add(this.serialNumber);
                        }
                        this.device.WriteIODirections((byte) 0);
                    }
                } else {
                    if (checkResult.equalsIgnoreCase("2") || checkResult.equalsIgnoreCase("3")) {
                        messageCode = 21;
                    }
                    if (checkResult.equalsIgnoreCase("4")) {
                        messageCode = 22;
                    }
                    state = 2;
                    StartPoint.mainFrame.openDevices.remove(this.serialNumber);
                }
            } catch (IndexOutOfBoundsException e) {
                state = 1;
            } catch (NullPointerException e2) {
                messageCode = 16;
                // A NullPointerException, for example from a device that was never scanned, leaves
                // the device in whatever state it already had.
                state = this.state;
            }
            if (messageCode == 21) {
                StartPoint.messages.show("The device with serial ID: " + this.serialNumber + " is not compatible with this DRM software because it is not found in ACME database.\nTo solve this issue, you have to either contact with us at support@relayvendor.example either with the seller of this device!", "Warning!", JOptionPane.ERROR_MESSAGE);
            }
            if (messageCode == 22) {
                StartPoint.messages.show("There is not connection with the database. Please check out your internet, firewall, proxy settings or antivirus!", "Warning!", JOptionPane.ERROR_MESSAGE);
            }
        } else {
            state = 3;
            StartPoint.messages.show("Please connect the USB relay board firstly!", "Warning!", JOptionPane.ERROR_MESSAGE);
        }
        // Remembered so updateControls can reselect the same library after it rebuilds the combo.
        this.libraryIndex = StartPoint.mainFrame.libraryCombo.getSelectedIndex();
        this.setState(state);
        this.updateControls();
        return state;
    }

    /**
     * Repeats open's steps, states and warnings without the placeholder test, so it assumes
     * serialNumber already names a board.
     */
    @Override
    public final int connectWaiting() {
        int messageCode = -1;
        int state;
        try {
            final Status hidstatus = this.device.openBySerialNumber(this.serialNumber);
            final RegistrationManager checkManager = new RegistrationManager();
            final String checkResult = checkManager.checkRegistration(this.serialNumber);
            if (checkResult.equalsIgnoreCase("0") || checkResult.equalsIgnoreCase("1")) {
                if (hidstatus != Status.HID_OK) {
                    state = 1;
                    StartPoint.mainFrame.openDevices.remove(this.serialNumber);
                } else {
                    state = 0;
                    if (!StartPoint.mainFrame.openDevices.contains(this.serialNumber)) {
                        StartPoint.mainFrame.openDevices.add(this.serialNumber);
                    }
                    this.device.WriteIODirections((byte) 0);
                }
            } else {
                if (checkResult.equalsIgnoreCase("2") || checkResult.equalsIgnoreCase("3")) {
                    messageCode = 21;
                }
                if (checkResult.equalsIgnoreCase("4")) {
                    messageCode = 22;
                }
                state = 2;
                StartPoint.mainFrame.openDevices.remove(this.serialNumber);
            }
        } catch (IndexOutOfBoundsException e) {
            state = 1;
        } catch (NullPointerException e2) {
            messageCode = 16;
            state = this.state;
        }
        if (messageCode == 21) {
            StartPoint.messages.show("The device with serial ID: " + this.serialNumber + " is not compatible with this DRM software because it is not found in ACME database.\nTo solve this issue, you have to either contact with us at support@relayvendor.example either with the seller of this device!", "Warning!", JOptionPane.ERROR_MESSAGE);
        }
        if (messageCode == 22) {
            StartPoint.messages.show("There is not connection with the database. Please check out your internet, firewall, proxy settings or antivirus!", "Warning!", JOptionPane.ERROR_MESSAGE);
        }
        this.libraryIndex = StartPoint.mainFrame.libraryCombo.getSelectedIndex();
        this.setState(state);
        this.updateControls();
        return state;
    }

    /**
     * Errors from closing the board are ignored, so the result is always state 2 and the serial is
     * always released from openDevices.
     */
    @Override
    public final int disconnect() {
        try {
            this.device.close();
        } catch (Exception ex) {
        }
        int state = 2;
        StartPoint.mainFrame.openDevices.remove(this.serialNumber);
        this.setState(state);
        this.updateControls();
        return state;
    }

    @Override
    public final void saveSettings() {
        // An empty name field leaves the name alone; otherwise the nameList entry at the selected
        // type index and this device's name both take the field text.
        if (!StartPoint.mainFrame.nameField.getText().isEmpty()) {
            StartPoint.mainFrame.deviceNames.set(StartPoint.mainFrame.deviceList.getSelectedIndex(), StartPoint.mainFrame.nameField.getText());
            this.name = StartPoint.mainFrame.nameField.getText();
        }
    }

    @Override
    public final void updateControls() {
        // Returns early unless this device is the entry selected in typeCombo, so calls made while
        // another device type is shown leave the shared controls alone.
        if (StartPoint.mainFrame.deviceList.getSelectedIndex() < 0 || !this.equals(StartPoint.mainFrame.devices.get(StartPoint.mainFrame.deviceList.getSelectedIndex()))) {
            return;
        }
        StartPoint.mainFrame.idLabel.setBounds(5, 30, 90, 20);
        StartPoint.mainFrame.idLabel.setText("Device chip ID");
        StartPoint.mainFrame.idLabel.setVisible(true);
        StartPoint.mainFrame.deviceCombo.setBounds(95, 30, 290, 20);
        StartPoint.mainFrame.deviceCombo.setVisible(true);
        StartPoint.mainFrame.row2Label.setBounds(5, 55, 90, 20);
        StartPoint.mainFrame.row2Label.setText("Library");
        StartPoint.mainFrame.row2Label.setVisible(true);
        StartPoint.mainFrame.libraryCombo.setBounds(95, 55, 290, 20);
        StartPoint.mainFrame.libraryCombo.setVisible(true);
        // The library combo is rebuilt from the Libraries enum on each call and then libraryIndex
        // is reselected; an out-of-range index throws, which is swallowed and leaves the combo's
        // default selection.
        StartPoint.mainFrame.libraryCombo.removeAllItems();
        for (int i = 0; i < Libraries.values().length; ++i) {
            StartPoint.mainFrame.libraryCombo.addItem(Libraries.values()[i].toString());
        }
        try {
            StartPoint.mainFrame.libraryCombo.setSelectedIndex(this.libraryIndex);
        } catch (Exception ex) {
        }
        StartPoint.mainFrame.hostField.setVisible(false);
        StartPoint.mainFrame.passwordField.setVisible(false);
        StartPoint.mainFrame.portField.setVisible(false);
        // States 0, 1 and 4 lock both combos on the open serial and offer "Close"; 2 unlocks them
        // and keeps the current list; 3 shows the refresh placeholder. All of them offer "Open"
        // only when unlocked.
        switch (this.state) {
            case 0: {
                StartPoint.mainFrame.deviceCombo.removeAllItems();
                StartPoint.mainFrame.deviceCombo.addItem("Device " + this.serialNumber);
                StartPoint.mainFrame.deviceCombo.setEnabled(false);
                StartPoint.mainFrame.libraryCombo.setEnabled(false);
                StartPoint.mainFrame.toggleButton.setText("Close");
                break;
            }
            case 1: {
                StartPoint.mainFrame.deviceCombo.removeAllItems();
                StartPoint.mainFrame.deviceCombo.addItem("Device " + this.serialNumber);
                StartPoint.mainFrame.deviceCombo.setEnabled(false);
                StartPoint.mainFrame.libraryCombo.setEnabled(false);
                StartPoint.mainFrame.toggleButton.setText("Close");
                break;
            }
            case 2: {
                StartPoint.mainFrame.deviceCombo.setEnabled(true);
                StartPoint.mainFrame.libraryCombo.setEnabled(true);
                StartPoint.mainFrame.toggleButton.setText("Open");
                break;
            }
            case 3: {
                StartPoint.mainFrame.deviceCombo.removeAllItems();
                StartPoint.mainFrame.deviceCombo.addItem("Click Refresh...");
                StartPoint.mainFrame.deviceCombo.setEnabled(true);
                StartPoint.mainFrame.libraryCombo.setEnabled(true);
                StartPoint.mainFrame.toggleButton.setText("Open");
                break;
            }
            case 4: {
                StartPoint.mainFrame.deviceCombo.removeAllItems();
                StartPoint.mainFrame.deviceCombo.addItem("Device " + this.serialNumber);
                StartPoint.mainFrame.deviceCombo.setEnabled(false);
                StartPoint.mainFrame.libraryCombo.setEnabled(false);
                StartPoint.mainFrame.toggleButton.setText("Close");
                break;
            }
        }
    }

    @Override
    public final int[] readRelays() {
        final int[] newStates = new int[this.relayCount];
        byte inputStates = 0;
        // A read failure gives state 1, for ConnectionWatcher to reopen the board, and returns the
        // states already shown; a full read gives state 4.
        try {
            inputStates = this.device.ReadInputsOutputs(); //Read the states of all IN/OUTputs
        } catch (Exception ex) {
            this.setState(1);
            this.updateControls();
            return this.states;
        }
        for (int i = 0; i < this.config.inputPins.size(); ++i) {
            final String str = (String) this.config.inputPins.get(i);
            // The pin number is the text after the dot, e.g. "1.3" gives 3; with inputStates
            // 0b00001000 relay i reads 1, and a '1' in readInvert at i turns that into 0.
            final int pinNo = Integer.parseInt(str.substring(str.indexOf(".") + 1, str.length()));
            newStates[i] = ((inputStates & 1L << pinNo) != 0L) ? 1 : 0;
            if (this.config.readInvert.charAt(i) == '1') {
                if (newStates[i] == 1) {
                    newStates[i] = 0;
                } else {
                    newStates[i] = 1;
                }
            }
        }
        this.setState(4);
        this.updateControls();
        return newStates;
    }

    @Override
    public final void writeRelays(final int[] states) {
        try {
            int calculatedByte = 0;
            for (int i = 0; i < this.config.outputPins.size(); ++i) {
                int state = this.states[i];
                final String str = (String) this.config.outputPins.get(i);
                final int pinNo = Integer.parseInt(str.substring(str.indexOf(".") + 1, str.length()));
                if (this.config.writeInvert.charAt(i) == '1') {
                    if (state == 0) {
                        state = 1;
                    } else {
                        state = 0;
                    }
                }
                if (state == 1) {
                    calculatedByte |= 1 << pinNo;
                } else {
                    calculatedByte &= ~(1 << pinNo);
                }
            }
            if (this.device.WreiteDefaultOutputs((byte) calculatedByte) != Status.HID_OK) {
                this.state = 1;
            } else {
                this.state = 4;
            }
        } catch (Exception ex) {
            this.state = 1;
        }
        this.setState(this.state);
        this.updateControls();
    }

    @Override
    public final int saveHost() {
        return 0;
    }

    @Override
    public final void savePort() {
    }

    @Override
    public final void refreshDeviceList() {
        // The combo is emptied first so only boards found by this scan are offered.
        StartPoint.mainFrame.deviceCombo.removeAllItems();
        try {
            // The library name shown in the combo is matched to the Libraries enum; with no
            // selection or no matching name the no-argument constructor is used instead.
            this.device = new hidDevMCP2200(Libraries.valueOf(StartPoint.mainFrame.libraryCombo.getSelectedItem().toString()), 1000);
        } catch (Exception ex) {
            this.device = new hidDevMCP2200();
        }
        final ArrayList list = this.device.ListAllDevices_SerialNumber();
        try {
            for (int i = 0; i < list.size(); ++i) {
                final String serNum = (String) list.get(i);
                // Serials already in openDevices are left out, so a board held open by another
                // entry is not offered again; entries use the form "Device <serial>".
                if (!StartPoint.mainFrame.openDevices.contains(serNum)) {
                    StartPoint.mainFrame.deviceCombo.addItem("Device " + serNum);
                }
            }
        } catch (Exception ex2) {
        }
    }

    @Override
    public final void onClose() {
    }

    @Override
    public final void selectDevice() {
        // Takes the second space-separated token, so "Device ABC123" gives "ABC123"; a serial
        // containing a space would be cut at that space, and an empty combo throws
        // NullPointerException.
        this.serialNumber = StartPoint.mainFrame.deviceCombo.getSelectedItem().toString().split(" ")[1];
    }
}
