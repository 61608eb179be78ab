/*
 * Checks that each board type the program lists or reads is refused when opened. Each test starts
 * the app, adds one device type, makes a board visible (through the hid.boards or ftdi.boards
 * property, or a board process on a free local port), then clicks the toggle button. It expects
 * device.state 2, the incompatibility message, and no entry in openDevices.
 */
package bg.alvotro.AlvotroManager294.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JComboBox;

import org.junit.Test;

/** Every board the vendor database stand-in refuses: Open ends in the warning and state 2. */
public class VendorCheckTest {

   /**
    * Appends each item followed by ';', so two items give "Device FT0001;Device FT0002;" and an
    * empty combo gives "".
    */
   static String items(JComboBox combo) {
      String items = "";
      for(int i = 0; i < combo.getItemCount(); ++i) {
         items += combo.getItemAt(i) + ";";
      }
      return items;
   }

   static void openIsRefused(RelayDevice device, String identifier) throws Exception {
      App.click(StartPoint.mainFrame.toggleButton);
      // Waits for state 2 before asserting, since the message is checked only after the open
      // attempt has finished.
      App.waitFor("refused", () -> device.state == 2);
      assertTrue(App.shown(identifier + " is not compatible with this DRM software"));
      assertFalse(StartPoint.mainFrame.openDevices.contains(identifier));
   }

   @Test
   public void ftdiBoardsAreListedAndRefused() throws Exception {
      MainFrame frame = App.start();
      RelayDevice device = App.add("FtdiRelayDevice");
      // The FTDevice lookups read ftdi.boards on every call, so an empty value means no board is
      // found and later changes take effect at the next refresh.
      System.setProperty("ftdi.boards", "");
      App.click(frame.toggleButton);
      assertEquals(1, device.state);
      App.click(frame.toggleButton);

      System.setProperty("ftdi.boards", "FT0001,FT0002");
      App.click(frame.refreshButton);
      assertEquals("Device FT0001;Device FT0002;", items(frame.serialCombo));
      openIsRefused(device, "FT0001");
   }

   @Test
   public void hidBoardsAreListedAndRefused() throws Exception {
      MainFrame frame = App.start();
      RelayDevice device = App.add("HidRelayDevice");
      System.setProperty("hid.boards", "");
      App.click(frame.toggleButton);
      assertTrue(App.shown("Please connect the USB relay board firstly!"));

      System.setProperty("hid.boards", "HID0001");
      App.click(frame.refreshButton);
      assertEquals("Device HID0001;", items(frame.deviceCombo));
      openIsRefused(device, "HID0001");
   }

   @Test
   public void snmpBoardIsReadAndRefused() throws Exception {
      MainFrame frame = App.start();
      String port = String.valueOf(App.freePort());
      App.board("SnmpBoard.java", port);
      RelayDevice device = App.add("NetworkRelayDevice2");
      // The port field is changed on the event thread because it is a Swing component.
      App.onEdt(() -> {
         frame.portField.setText(port);
         return null;
      });
      openIsRefused(device, "02:00:00:12:34:56");
   }

   @Test
   public void httpBoardIsReadAndRefused() throws Exception {
      MainFrame frame = App.start();
      String port = String.valueOf(App.freePort());
      App.board("HttpBoard.java", port, "1234");
      RelayDevice device = App.add("RelayBoardController");
      App.onEdt(() -> {
         // "80a" is not a number, so this click must raise "Invalid Port" before the real port is
         // entered.
         frame.portField.setText("80a");
         frame.toggleButton.doClick();
         frame.portField.setText(port);
         return null;
      });
      assertTrue(App.shown("Invalid Port"));
      // HttpBoard sends this MAC only when the request's P matches the password "1234" passed
      // above.
      openIsRefused(device, "02:00:00:AB:CD:EF");
   }
}
