/*
 * Drives a relay board over HTTP, with every request going through sendCommand, which calls the
 * board's command page with the stored address, port and password and cuts one command's answer
 * out of the reply. The "MMC" reply decides a connection state, while "ASG" reads input bits and
 * writes output bits. Each such path ends with setState followed by refreshPanel, which copies
 * address, port and password into the shared form only while this device is selected; applyFields
 * copies edits back.
 */
package bg.alvotro.AlvotroManager294.Main;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;

import javax.swing.JOptionPane;

public final class RelayBoardController extends RelayDevice {

   /**
    * Replaced by the constructor argument; its pin lists and inversion strings drive the bit
    * mapping for reads and writes.
    */
   private RelayConfig config = new RelayConfig();
   private String statusCommand, mac, unitName, location;


   /**
    * relayCount is parsed from the config string, so a non-numeric count throws
    * NumberFormatException before anything is built; every per-relay array is sized by it. Each
    * instance gets its own timer running refreshTask every 10 ms from the start.
    */
   public RelayBoardController(RelayConfig relayConfig) {
      this.config = relayConfig;
      this.relayCount = Integer.parseInt(this.config.relayCount);
      this.states = new int[this.relayCount];
      this.labels = new String[this.relayCount];
      this.prevStates = new int[this.relayCount];
      this.relayTimes = new int[this.relayCount][5];
      this.host = this.config.host;
      this.password = this.config.password;
      this.port = this.config.port;
      this.statusCommand = this.config.statusCommand;
      this.model = this.config.model;

      for(int index = 0; index < this.relayCount; ++index) {
         this.labels[index] = "Relay " + (index + 1);
      }

      this.relayEnabled = new boolean[this.relayCount];

      for(int index = 0; index < this.relayCount; ++index) {
         this.relayEnabled[index] = true;
      }

      this.mac = this.config.mac;
      this.unitName = this.config.unitName;
      this.location = this.config.location;
      this.name = this.config.name;
      this.inputPoller = new InputPoller(this, this.relayCount);
      this.outputPoller = new OutputPoller(this, this.relayCount);
      this.connectionWatcher = new ConnectionWatcher(this);
      this.pollTask = new PollTask(this, this.relayCount);
      this.outputModel = new RelayOutputModel(this, this.relayCount);
      this.timer = new Timer();
      this.timer.scheduleAtFixedRate(this.timerTask, 0L, 10L);
   }

   // Sends a command to the board's web interface, trying up to three times; returns "null" on failure.
   private static String sendCommand(String host, String port, String password, String command, String value) {
      // Each attempt uses 3-second connect and read timeouts, joins the reply lines with no
      // separator and returns the text from one past the command name up to the next ';': for
      // "ASG=00FF;" and "ASG", start is 0+3+1=4 and end is 8, giving "00FF". An empty command
      // returns the whole body. Any exception, such as a timeout or no ';' after the name, fails
      // that attempt and the next begins.
      for(int attempt = 0; attempt < 3; ++attempt) {
         String response = "";

         try {
            URLConnection connection = new URL("http://" + host + ":" + port + "/command.html?P=" + password + "&" + command + "=" + value + "&").openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            InputStream input = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));

            String line;
            while((line = reader.readLine()) != null) {
               response = response + line;
            }

            input.close();
            if (!command.equalsIgnoreCase("")) {
               response = response.substring(response.indexOf(command) + command.length() + 1, response.indexOf(";", response.indexOf(command)));
            }

            return response;
         } catch (Exception e) {
         }
      }

      return "null";
   }

   /**
    * Keeps the address field text before the first ':', so "host:8080" gives "host".
    */
   private static String getAddress() {
      return StartPoint.mainFrame.addressField.getText().split(":")[0];
   }

   /**
    * Falls back to the stored port string when the field is not an integer; that parse throws in
    * turn if the stored text is not numeric either.
    */
   private int getPort() {
      try {
         return Integer.parseInt(StartPoint.mainFrame.portField.getText());
      } catch (Exception e) {
         return Integer.parseInt(this.port);
      }
   }

   /**
    * No reply gives state 1. Otherwise characters 0-1, 3-4 and 6-7 of the upper-cased reply are
    * compared with the constant's three pairs, skipping positions 2 and 5; a full match means
    * state 0. A non-matching reply must be 17 characters or gives state 1; MacValidator's lookup
    * result "2", "3" or "4" then shows a dialog and gives state 2, anything else state 0. Each
    * return equals the value just passed to setState.
    */
   @Override
   public final int connect() {
      String response;
      if((response = sendCommand(this.host, this.port, this.password, "MMC", "?")).equalsIgnoreCase("null")) {
         this.setState(1);
         this.updateControls();
         return 1;
      } else {
         String lookupResult;
         if(!(response = response.toUpperCase()).substring(0, 2).equalsIgnoreCase("E8EADA".substring(0, 2)) || !response.substring(3, 5).equalsIgnoreCase("E8EADA".substring(2, 4)) || !response.substring(6, 8).equalsIgnoreCase("E8EADA".substring(4, 6))) {
            MacValidator validator = new MacValidator();
            if(response.length() != 17) {
               this.setState(1);
               this.updateControls();
               return 1;
            }

            if((lookupResult = validator.lookup(response)).equalsIgnoreCase("2") || lookupResult.equalsIgnoreCase("3")) {
               Messages.show("The device with MAC Address: " + response + " is not compatible with this DRM software because it is not found in DAE database.\n" + "To solve this issue, you have to either contact with us at support@vendor.example either with the seller of this device!", "Warning!", JOptionPane.ERROR_MESSAGE);
               this.setState(2);
               this.updateControls();
               return 2;
            }

            if(lookupResult.equalsIgnoreCase("4")) {
               Messages.show("There is not connection with the database. Please check out your internet, firewall, proxy settings or antivirus!", "Warning!", JOptionPane.ERROR_MESSAGE);
               this.setState(2);
               this.updateControls();
               return 2;
            }
         }

         this.setState(0);
         this.updateControls();
         return 0;
      }
   }

   /**
    * Sets state 2 directly, without calling setState or refreshPanel, so the form is not redrawn
    * here.
    */
   @Override
   public final int disconnect() {
      this.state = 2;
      return this.state;
   }

   /**
    * Copies only non-empty form fields into this device; an empty field keeps the stored value.
    * The name also replaces the deviceNames entry at the selected row, and the port changes only
    * when Messages.isValidPort accepts getPort's value.
    */
   @Override
   public final void saveSettings() {
      if(!StartPoint.mainFrame.nameField.getText().isEmpty()) {
         StartPoint.mainFrame.deviceNames.set(StartPoint.mainFrame.deviceList.getSelectedIndex(), StartPoint.mainFrame.nameField.getText());
         this.name = StartPoint.mainFrame.nameField.getText();
      }

      if(!StartPoint.mainFrame.addressField.getText().isEmpty()) {
         this.host = getAddress();
         if(Messages.isValidPort("" + this.getPort())) {
            this.port = "" + this.getPort();
         }
      }

      if(!StartPoint.mainFrame.passwordField.getText().isEmpty()) {
         this.password = StartPoint.mainFrame.passwordField.getText();
      }
   }

   @Override
   public final String validate() {
      try {
         int portNumber;
         return (portNumber = Integer.parseInt(this.port)) <= 0 || portNumber > 65535?"Invalid Port " + this.port:"ok";
      } catch (Exception e) {
         return "Invalid Port " + this.port;
      }
   }

   @Override
   public final void updateControls() {
      // Does nothing unless a row is selected and the board type at that row equals this object.
      if(StartPoint.mainFrame.deviceList.getSelectedIndex() >= 0 && this.equals(StartPoint.mainFrame.devices.get(StartPoint.mainFrame.deviceList.getSelectedIndex()))) {
         StartPoint.mainFrame.addressLabel.setBounds(5, 30, 90, 20);
         StartPoint.mainFrame.addressLabel.setText("IP/URL:Port");
         StartPoint.mainFrame.addressLabel.setVisible(true);
         StartPoint.mainFrame.addressField.setBounds(95, 30, 215, 20);
         StartPoint.mainFrame.addressField.setVisible(true);
         StartPoint.mainFrame.addressField.setText(this.host);
         StartPoint.mainFrame.passwordLabel.setBounds(5, 55, 90, 20);
         StartPoint.mainFrame.passwordLabel.setText("Password");
         StartPoint.mainFrame.passwordLabel.setVisible(true);
         StartPoint.mainFrame.passwordField.setBounds(95, 55, 290, 20);
         StartPoint.mainFrame.passwordField.setVisible(true);
         StartPoint.mainFrame.passwordField.setText(this.password);
         StartPoint.mainFrame.extraField.setVisible(false);
         StartPoint.mainFrame.extraLabel.setVisible(false);
         StartPoint.mainFrame.portField.setBounds(315, 30, 70, 20);
         StartPoint.mainFrame.portField.setVisible(true);
         StartPoint.mainFrame.portField.setText(this.port);
         // Reading the fields back normalises the stored values: an address "host:80" is cut to
         // "host" and a port "080" becomes "80".
         this.host = getAddress();
         this.port = "" + this.getPort();
         // States 0, 1 and 4 lock address, password and port and label the toggle "Close"; 2 and 3
         // unlock them and label it "Open"; other states leave them as they were.
         switch(this.state) {
         case 0:
            StartPoint.mainFrame.addressField.setEnabled(false);
            StartPoint.mainFrame.passwordField.setEnabled(false);
            StartPoint.mainFrame.toggleButton.setText("Close");
            StartPoint.mainFrame.portField.setEnabled(false);
            return;
         case 1:
            StartPoint.mainFrame.addressField.setEnabled(false);
            StartPoint.mainFrame.passwordField.setEnabled(false);
            StartPoint.mainFrame.toggleButton.setText("Close");
            StartPoint.mainFrame.portField.setEnabled(false);
            return;
         case 2:
            StartPoint.mainFrame.addressField.setEnabled(true);
            StartPoint.mainFrame.passwordField.setEnabled(true);
            StartPoint.mainFrame.toggleButton.setText("Open");
            StartPoint.mainFrame.portField.setEnabled(true);
            return;
         case 3:
            StartPoint.mainFrame.addressField.setEnabled(true);
            StartPoint.mainFrame.passwordField.setEnabled(true);
            StartPoint.mainFrame.toggleButton.setText("Open");
            StartPoint.mainFrame.portField.setEnabled(true);
            break;
         case 4:
            StartPoint.mainFrame.addressField.setEnabled(false);
            StartPoint.mainFrame.passwordField.setEnabled(false);
            StartPoint.mainFrame.toggleButton.setText("Close");
            StartPoint.mainFrame.portField.setEnabled(false);
         }

      }
   }

   /**
    * The "ASG" reply is read as a hex bit mask, so "0009" sets bits 0 and 3; a failed request
    * returns "null", which Integer.parseInt rejects with NumberFormatException before any state
    * changes.
    */
   @Override
   public final int[] readRelays() {
      int[] states = new int[this.relayCount];
      String response = sendCommand(this.host, this.port, this.password, "ASG", "?");
      int mask = Integer.parseInt(response, 16);

      // Each pin's bit number is the text after its first '.', and its result lands at the pin's
      // index, so there must be no more pins than relays and inputInverted needs one character per
      // pin; '1' (code 49) flips the reading.
      for(int index = 0; index < this.config.inputPins.size(); ++index) {
         String pin = (String)this.config.inputPins.get(index);
         int bit = Integer.parseInt(pin.substring(pin.indexOf(".") + 1, pin.length()));
         states[index] = (mask & 1L << bit) != 0L?1:0;
         if(this.config.readInvert.charAt(index) == '1') {
            if(states[index] == 1) {
               states[index] = 0;
            } else {
               states[index] = 1;
            }
         }
      }

      this.setState(4);
      this.updateControls();
      return states;
   }

   /**
    * Takes the address field text as typed, port suffix included, unlike getAddress, and returns
    * 0.
    */
   @Override
   public final int saveHost() {
      System.out.println("Event2");
      this.host = StartPoint.mainFrame.addressField.getText();
      return 0;
   }

   /**
    * Stores the port field text without parsing or range checks; validatePort can check it
    * afterwards.
    */
   @Override
   public final void savePort() {
      this.port = StartPoint.mainFrame.portField.getText();
   }

   @Override
   public final void refreshDeviceList() {}

   @Override
   public final void selectDevice() {}

   /**
    * Same checks as checkDevice, except that the no-reply and wrong-length paths keep state 2 when
    * the device is already in it instead of moving to state 1.
    */
   @Override
   public final int connectWaiting() {
      int newState = 1;
      String response;
      if((response = sendCommand(this.host, this.port, this.password, "MMC", "?")).equalsIgnoreCase("null")) {
         if(this.state != 2) {
            newState = 1;
         } else {
            newState = 2;
         }

         this.setState(newState);
         this.updateControls();
         return newState;
      } else {
         String lookupResult;
         if(!(response = response.toUpperCase()).substring(0, 2).equalsIgnoreCase("E8EADA".substring(0, 2)) || !response.substring(3, 5).equalsIgnoreCase("E8EADA".substring(2, 4)) || !response.substring(6, 8).equalsIgnoreCase("E8EADA".substring(4, 6))) {
            MacValidator validator = new MacValidator();
            if(response.length() != 17) {
               if(this.state != 2) {
                  newState = 1;
               } else {
                  newState = 2;
               }

               this.setState(newState);
               this.updateControls();
               return newState;
            }

            if((lookupResult = validator.lookup(response)).equalsIgnoreCase("2") || lookupResult.equalsIgnoreCase("3")) {
               Messages.show("The device with MAC Address: " + response + " is not compatible with this DRM software because it is not found in DAE database.\n" + "To solve this issue, you have to either contact with us at support@vendor.example either with the seller of this device!", "Warning!", JOptionPane.ERROR_MESSAGE);
               this.setState(2);
               this.updateControls();
               return 2;
            }

            if(lookupResult.equalsIgnoreCase("4")) {
               Messages.show("There is not connection with the database. Please check out your internet, firewall, proxy settings or antivirus!", "Warning!", JOptionPane.ERROR_MESSAGE);
               this.setState(2);
               this.updateControls();
               return 2;
            }
         }

         this.setState(0);
         this.updateControls();
         return 0;
      }
   }

   /**
    * Builds the mask from the relayStates field, one bit per output pin, so pins must not
    * outnumber relays; a '1' in outputInverted flips a relay's value first. Relays {1,0,1} on bits
    * 0, 1 and 2 give 5, sent as "0005", at least four upper-case hex digits.
    */
   @Override
   public final void writeRelays(int[] states) {
      int mask = 0;

      for(int index = 0; index < this.config.outputPins.size(); ++index) {
         int relayState = this.states[index];
         String pin = (String)this.config.outputPins.get(index);
         pin = pin.substring(pin.indexOf(".") + 1, pin.length());
         if(this.config.writeInvert.charAt(index) == '1') {
            if(relayState == 0) {
               relayState = 1;
            } else {
               relayState = 0;
            }
         }

         int bit = Integer.parseInt(pin);
         // A value of 1 sets the bit and anything else clears it, so a later pin sharing a bit
         // number overrides an earlier one.
         mask = relayState == 1?mask | 1 << bit:mask & ~(1 << bit);
      }

      String value = String.format("%04x", mask).toUpperCase();
      // Any reply moves the device to state 4; a failed request moves it to state 1.
      if(!sendCommand(this.host, this.port, this.password, "ASG", value).equalsIgnoreCase("null")) {
         this.setState(4);
         this.updateControls();
      } else {
         this.setState(1);
         this.updateControls();
      }
   }

   @Override
   public final void onClose() {}
}
