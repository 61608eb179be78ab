/*
 * Controls a network relay board over SNMP, using the host, port and password copied from the
 * configuration and later editable in the main window. open and reconnect fetch a status OID, then
 * accept the board by its OID prefix or by a fixed identifier prefix, or else ask MacValidator,
 * and map the outcome to a state code. readStates and writeStates work either per relay, with one
 * OID per pin, or per group, packing pins into one integer per group OID; the first readGroups or
 * writeGroups entry being "NO" selects per-relay mode. updateControls redraws the shared host,
 * port and password fields for the current state whenever this device is the selected type.
 */
package bg.alvotro.AlvotroManager294.Main;

import java.util.Timer;

import javax.swing.JOptionPane;

import org.snmp4j.asn1.BER;

public final class NetworkRelayDevice2 extends RelayDevice {

    private SnmpHelper snmp = new SnmpHelper();
    private RelayConfig config = new RelayConfig();

    /**
     * Port, host and password are kept as strings and the port is parsed on each SNMP call, so a
     * non-numeric port fails there rather than here. Labels default to "Relay 1" … "Relay n",
     * every relay starts enabled, and the 10 ms timer is started only after all arrays and helpers
     * exist.
     */
    public NetworkRelayDevice2(RelayConfig config) {
        this.config = config;
        relayCount = Integer.parseInt(this.config.relayCount);
        states = new int[relayCount];
        labels = new String[relayCount];
        pins = new int[relayCount];
        relayTimes = new int[relayCount][5];
        host = this.config.host;
        password = this.config.password;
        port = this.config.port;
        kind = this.config.kind;
        for (int i = 0; i < relayCount; ++i) {
            labels[i] = "Relay " + (i + 1);
        }
        relayEnabled = new boolean[relayCount];
        for (int i = 0; i < relayCount; ++i) {
            relayEnabled[i] = true;
        }
        label = this.config.name;
        model = this.config.model;
        version = this.config.version;
        name = this.config.name;
        inputPoller = new InputPoller(this, relayCount);
        outputPoller = new OutputPoller(this, relayCount);
        connectionWatcher = new ConnectionWatcher(this);
        pollTask = new PollTask(this, relayCount);
        outputModel = new RelayOutputModel(this, relayCount);
        timer = new Timer();
        timer.scheduleAtFixedRate(timerTask, 0L, 10L);
    }

    /**
     * Prefers the number in the port field and falls back to the stored port when the field is not
     * numeric; if the stored port is not numeric either, the exception escapes.
     */
    private int getPort() {
        try {
            return Integer.parseInt(StartPoint.mainFrame.portField.getText());
        } catch (Exception e) {
            return Integer.parseInt(this.port);
        }
    }

    @Override
    public final void updateControls() {
        // Returns early unless this device is the one selected in typeCombo, so the shared fields
        // are not redrawn for another type.
        if (StartPoint.mainFrame.deviceList.getSelectedIndex() < 0 || !this.equals(StartPoint.mainFrame.devices.get(StartPoint.mainFrame.deviceList.getSelectedIndex()))) {
            return;
        }
        StartPoint.mainFrame.idLabel.setBounds(5, 30, 90, 20);
        StartPoint.mainFrame.idLabel.setText("IP/URL:Port");
        StartPoint.mainFrame.idLabel.setVisible(true);
        StartPoint.mainFrame.hostField.setBounds(95, 30, 215, 20);
        StartPoint.mainFrame.hostField.setVisible(true);
        StartPoint.mainFrame.row2Label.setBounds(5, 55, 90, 20);
        StartPoint.mainFrame.row2Label.setText("Password");
        StartPoint.mainFrame.row2Label.setVisible(true);
        StartPoint.mainFrame.passwordField.setBounds(95, 55, 290, 20);
        StartPoint.mainFrame.passwordField.setVisible(true);
        StartPoint.mainFrame.libraryCombo.setVisible(false);
        StartPoint.mainFrame.deviceCombo.setVisible(false);
        StartPoint.mainFrame.portField.setBounds(315, 30, 70, 20);
        StartPoint.mainFrame.portField.setVisible(true);
        // The fields are refilled from the stored values on every redraw, so edits not yet saved
        // by saveSettings are overwritten whenever updateControls runs.
        StartPoint.mainFrame.portField.setText(this.port);
        StartPoint.mainFrame.passwordField.setText(this.password);
        StartPoint.mainFrame.hostField.setText(this.host);
        // States 0, 1 and 4 lock host, port and password and offer "Close"; states 2 and 3 unlock
        // them and offer "Open".
        switch (this.state) {
            case 0: {
                StartPoint.mainFrame.hostField.setEnabled(false);
                StartPoint.mainFrame.passwordField.setEnabled(false);
                StartPoint.mainFrame.toggleButton.setText("Close");
                StartPoint.mainFrame.portField.setEnabled(false);
                break;
            }
            case 1: {
                StartPoint.mainFrame.hostField.setEnabled(false);
                StartPoint.mainFrame.passwordField.setEnabled(false);
                StartPoint.mainFrame.toggleButton.setText("Close");
                StartPoint.mainFrame.portField.setEnabled(false);
                break;
            }
            case 2: {
                StartPoint.mainFrame.hostField.setEnabled(true);
                StartPoint.mainFrame.passwordField.setEnabled(true);
                StartPoint.mainFrame.toggleButton.setText("Open");
                StartPoint.mainFrame.portField.setEnabled(true);
                break;
            }
            case 3: {
                StartPoint.mainFrame.hostField.setEnabled(true);
                StartPoint.mainFrame.passwordField.setEnabled(true);
                StartPoint.mainFrame.toggleButton.setText("Open");
                StartPoint.mainFrame.portField.setEnabled(true);
                break;
            }
            case 4: {
                StartPoint.mainFrame.hostField.setEnabled(false);
                StartPoint.mainFrame.passwordField.setEnabled(false);
                StartPoint.mainFrame.toggleButton.setText("Close");
                StartPoint.mainFrame.portField.setEnabled(false);
                break;
            }
        }
    }

    @Override
    public final int connect() {
        String value = SnmpHelper.snmpGet(this.host, Integer.parseInt(this.port), String.valueOf(this.config.oidPrefix) + this.config.statusOid, this.password);
        // No SNMP reply means the board could not be reached, which is state 1.
        if (value == null) {
            this.setState(1);
            this.updateControls();
            return 1;
        }
        // Boards under this configured OID prefix are accepted without any identifier check.
        if (this.config.oidPrefix.equalsIgnoreCase(".1.3.6.1.4.1.42505.")) {
            this.setState(0);
            this.updateControls();
            return 0;
        }
        boolean isValid = false;
        // Chip type "17" replies with colon-separated text, and characters 0–1, 3–4 and 6–7 are
        // compared in pairs with the six-character reference prefix. Chip type "12" replies with
        // twelve bare hex digits, compared on the first six and then reformatted, e.g.
        // "0123456789AB" becomes "01:23:45:67:89:AB". A shorter reply throws
        // StringIndexOutOfBoundsException out of open.
        if (this.config.chipType.equalsIgnoreCase("17")) {
            isValid = (value.substring(0, 2).equalsIgnoreCase("E8EADA".substring(0, 2)) && value.substring(3, 5).equalsIgnoreCase("E8EADA".substring(2, 4)) && value.substring(6, 8).equalsIgnoreCase("E8EADA".substring(4, 6)));
        }
        if (this.config.chipType.equalsIgnoreCase("12")) {
            isValid = value.substring(0, 6).equalsIgnoreCase("E8EADA");
            value = String.valueOf(value.substring(0, 2)) + ":" + value.substring(2, 4) + ":" + value.substring(4, 6) + ":" + value.substring(6, 8) + ":" + value.substring(8, 10) + ":" + value.substring(10, 12);
        }
        value = value.toUpperCase();
        // Any other chip type leaves isValid false and always goes to MacValidator. Replies
        // "2"/"3" and "4" refuse with state 2 and a warning; any other reply falls through and
        // accepts the board.
        if (!isValid) {
            final MacValidator MacAddressValidator = new MacValidator();
            final String responce = MacAddressValidator.lookup(value);
            if (responce.equalsIgnoreCase("2") || responce.equalsIgnoreCase("3")) {
                StartPoint.messages.show("The device with MAC Address: " + value + " is not compatible with this DRM software because it is not found in ACME database.\nTo solve this issue, you have to either contact with us at support@relayvendor.example either with the seller of this device!", "Warning!", JOptionPane.ERROR_MESSAGE);
                this.setState(2);
                this.updateControls();
                return 2;
            }
            if (responce.equalsIgnoreCase("4")) {
                StartPoint.messages.show("There is not connection with the database. Please check out your internet, firewall, proxy settings or antivirus!", "Warning!", JOptionPane.ERROR_MESSAGE);
                this.setState(2);
                this.updateControls();
                return 2;
            }
        }
        this.setState(0);
        this.updateControls();
        return 0;
    }

    /**
     * Nothing is sent to the board: only the state field becomes 2, without setState or
     * updateControls.
     */
    @Override
    public final int disconnect() {
        this.state = 2;
        return 2;
    }

    /**
     * Accepts ports 1 to 65535; "0", "70000" or "abc" all give "Invalid Port " followed by the
     * text. Host and password are not checked.
     */
    @Override
    public final String validate() {
        try {
            final int testPort = Integer.parseInt(this.port);
            if (testPort > 0 && testPort <= 65535) {
                return "ok";
            }
            return "Invalid Port " + this.port;
        } catch (Exception ex) {
            return "Invalid Port " + this.port;
        }
    }

    @Override
    public final void saveSettings() {
        // Each of name, host, password and port is replaced only when its field is non-empty, so
        // clearing a field keeps the old value.
        if (!StartPoint.mainFrame.nameField.getText().isEmpty()) {
            StartPoint.mainFrame.deviceNames.set(StartPoint.mainFrame.deviceList.getSelectedIndex(), StartPoint.mainFrame.nameField.getText());
            this.name = StartPoint.mainFrame.nameField.getText();
        }
        if (!StartPoint.mainFrame.hostField.getText().isEmpty()) {
            this.host = StartPoint.mainFrame.hostField.getText();
        }
        if (!StartPoint.mainFrame.passwordField.getText().isEmpty()) {
            this.password = StartPoint.mainFrame.passwordField.getText();
        }
        if (!StartPoint.mainFrame.portField.getText().isEmpty()) {
            // Going through getPort normalises the text, e.g. "0161" is stored as "161".
            this.port = String.valueOf(this.getPort());
        }
    }

    @Override
    public final int[] readRelays() {
        final int[] newState = new int[this.relayCount];
        // Per-relay mode issues one get per readPins entry, used as an OID suffix. The reply is
        // parsed as an int, and inversion turns 1 into 0 and any other value into 1. The first
        // missing reply gives state 1 and returns at once, with the remaining relays left at 0.
        if (((String) this.config.readGroups.get(0)).equalsIgnoreCase("NO")) {
            for (int i = 0; i < this.config.inputPins.size(); ++i) {
                final String stateString = SnmpHelper.snmpGet(this.host, Integer.parseInt(this.port), String.valueOf(this.config.oidPrefix) + this.config.inputPins.get(i), this.password);
                if (stateString == null) {
                    this.setState(1);
                    this.updateControls();
                    return newState;
                }
                newState[i] = Integer.parseInt(stateString);
                if (this.config.readInvert.charAt(i) == '1') {
                    if (newState[i] == 1) {
                        newState[i] = 0;
                    } else {
                        newState[i] = 1;
                    }
                }
            }
            return newState;
        }
        // Grouped mode issues one get per group and gives each pin whose "group.pin" prefix equals
        // the group index plus one its bit of the reply. For example, pin "2.3" with group 2
        // replying "12" (binary 1100) reads 1. A successful read does not change the state.
        for (int i = 0; i < this.config.readGroups.size(); ++i) {
            final String stateString = SnmpHelper.snmpGet(this.host, Integer.parseInt(this.port), String.valueOf(this.config.oidPrefix) + this.config.readGroups.get(i), this.password);
            if (stateString == null) {
                this.setState(1);
                this.updateControls();
                return newState;
            }
            for (int j = 0; j < this.config.inputPins.size(); ++j) {
                final String str = (String) this.config.inputPins.get(j);
                final String pinNo = str.substring(str.indexOf(".") + 1, str.length());
                final String groupNo = str.substring(0, str.indexOf("."));
                if (groupNo.equalsIgnoreCase(String.valueOf(i + 1))) {
                    newState[j] = ((Integer.parseInt(stateString) & 1L << Integer.parseInt(pinNo)) != 0L) ? 1 : 0;
                    if (this.config.readInvert.charAt(j) == '1') {
                        if (newState[j] == 1) {
                            newState[j] = 0;
                        } else {
                            newState[j] = 1;
                        }
                    }
                }
            }
        }
        return newState;
    }

    @Override
    public final int saveHost() {
        // Copies the host field into host as a side effect, and the mode is always 0.
        this.host = StartPoint.mainFrame.hostField.getText();
        return 0;
    }

    @Override
    public final void writeRelays(final int[] states) {
        // isOK is multiplied by every snmpSet result, so it stays 1 only if each set returns 1.
        int isOK = 1;
        if (((String) this.config.writeGroups.get(0)).equalsIgnoreCase("NO")) {
            for (int i = 0; i < this.config.outputPins.size(); ++i) {
                // Per-relay mode sends each relay's state from the inherited states array, after
                // inversion, as the value of its own pin OID.
                int state = this.states[i];
                if (this.config.writeInvert.charAt(i) == '1') {
                    if (state == 0) {
                        state = 1;
                    } else {
                        state = 0;
                    }
                }
                isOK *= SnmpHelper.snmpSet(this.host, Integer.parseInt(this.port), String.valueOf(this.config.oidPrefix) + this.config.outputPins.get(i), BER.INTEGER, String.valueOf(state), this.password);
            }
        } else {
            // Grouped mode packs the pins of group i+1 into one integer: pins "1.0", "1.1", "2.0"
            // with states {1,0,1} and no inversion send 1 to group 1 and 1 to group 2.
            for (int i = 0; i < this.config.writeGroups.size(); ++i) {
                int pinCalculation = 0;
                for (int j = 0; j < this.config.outputPins.size(); ++j) {
                    final String str = (String) this.config.outputPins.get(j);
                    final String pinNo = str.substring(str.indexOf(".") + 1, str.length());
                    final String groupNo = str.substring(0, str.indexOf("."));
                    if (groupNo.equalsIgnoreCase(String.valueOf(i + 1))) {
                        int state2 = this.states[j];
                        if (this.config.writeInvert.charAt(j) == '1') {
                            if (state2 == 0) {
                                state2 = 1;
                            } else {
                                state2 = 0;
                            }
                        }
                        if (state2 == 1) {
                            pinCalculation |= 1 << Integer.parseInt(pinNo);
                        } else {
                            pinCalculation &= ~(1 << Integer.parseInt(pinNo));
                        }
                    }
                }
                isOK *= SnmpHelper.snmpSet(this.host, Integer.parseInt(this.port), String.valueOf(this.config.oidPrefix) + this.config.writeGroups.get(i), BER.INTEGER, String.valueOf(pinCalculation), this.password);
            }
        }
        // The state is only updated from 0 or 4; in states 1, 2 and 3 it stays as it is, even when
        // every set succeeds.
        if (this.state == 4 || this.state == 0) {
            if (isOK == 1) {
                this.setState(4);
                this.updateControls();
            } else {
                this.setState(1);
                this.updateControls();
            }
        }
    }

    @Override
    public final void savePort() {
        // Copies the port field text unparsed, so validate reports a non-numeric entry later.
        this.port = StartPoint.mainFrame.portField.getText();
    }

    @Override
    public final void refreshDeviceList() {
    }

    @Override
    public final void onClose() {
    }

    @Override
    public final int connectWaiting() {
        // Differs from open only when there is no reply: a board in state 2 stays in 2 instead of
        // becoming 1.
        String value = SnmpHelper.snmpGet(this.host, Integer.parseInt(this.port), String.valueOf(this.config.oidPrefix) + this.config.statusOid, this.password);
        if (value == null) {
            int nextState = 1;
            if (this.state == 2) {
                nextState = 2;
            }
            this.setState(nextState);
            this.updateControls();
            return nextState;
        }
        if (this.config.oidPrefix.equalsIgnoreCase(".1.3.6.1.4.1.42505.")) {
            this.setState(0);
            this.updateControls();
            return 0;
        }
        boolean isValid = false;
        // Uses the same chip-type comparison and MAC formatting as open, with the same
        // StringIndexOutOfBoundsException on a short reply.
        if (this.config.chipType.equalsIgnoreCase("17")) {
            isValid = (value.substring(0, 2).equalsIgnoreCase("E8EADA".substring(0, 2)) && value.substring(3, 5).equalsIgnoreCase("E8EADA".substring(2, 4)) && value.substring(6, 8).equalsIgnoreCase("E8EADA".substring(4, 6)));
        }
        if (this.config.chipType.equalsIgnoreCase("12")) {
            isValid = value.substring(0, 6).equalsIgnoreCase("E8EADA");
            value = String.valueOf(value.substring(0, 2)) + ":" + value.substring(2, 4) + ":" + value.substring(4, 6) + ":" + value.substring(6, 8) + ":" + value.substring(8, 10) + ":" + value.substring(10, 12);
        }
        value = value.toUpperCase();
        if (!isValid) {
            final MacValidator MacAddressValidator = new MacValidator();
            final String responce = MacAddressValidator.lookup(value);
            if (responce.equalsIgnoreCase("2") || responce.equalsIgnoreCase("3")) {
                StartPoint.messages.show("The device with MAC Address: " + value + " is not compatible with this DRM software because it is not found in ACME database.\nTo solve this issue, you have to either contact with us at support@relayvendor.example either with the seller of this device!", "Warning!", JOptionPane.ERROR_MESSAGE);
                this.setState(2);
                this.updateControls();
                return 2;
            }
            if (responce.equalsIgnoreCase("4")) {
                StartPoint.messages.show("There is not connection with the database. Please check out your internet, firewall, proxy settings or antivirus!", "Warning!", JOptionPane.ERROR_MESSAGE);
                this.setState(2);
                this.updateControls();
                return 2;
            }
        }
        this.setState(0);
        this.updateControls();
        return 0;
    }

    @Override
    public final void selectDevice() {
    }
}
