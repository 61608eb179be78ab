/*
 * Tests the device catalogue: the version messages.load reports for several files, the limit on
 * adding devices and on removing without a selection, and installing a newer catalogue from an
 * update feed. Each test begins with App.start, so it sees an empty device list and fresh status
 * texts while the program and home folder stay the same. The update test puts the bundled
 * catalogue and localVersion back at its end, so later tests see version 1.0 again.
 */
package bg.alvotro.AlvotroManager294.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bg.alvotro.AlvotroManager294.Main.constants.AppConstants;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class CatalogueTest {

   @Test
   public void versionIsReadOrNoneOrNull() throws Exception {
      // Only starts the program; the frame is not needed here.
      App.start();
      File bare = File.createTempFile("catalogue", ".xml");
      // A catalogue whose root has no version attribute.
      Files.writeString(bare.toPath(), "<devices><device kind=\"HidRelayDevice\" relayCount=\"4\"/></devices>");
      assertEquals("1.0", StartPoint.messages.load("Devices.xml", 2));
      assertEquals("none", StartPoint.messages.load(bare.getPath(), 1));
      // A missing file gives the text "null", not a null reference.
      assertEquals("null", StartPoint.messages.load(bare.getPath() + ".missing", 1));
   }

   @Test
   public void addStopsAt32AndRemoveNeedsASelection() throws Exception {
      MainFrame frame = App.start();
      // The second item of the second menu, clicked with no devices, should record
      // errorMessages[6][0].
      App.click(frame.menuBar.getMenu(1).getItem(1));
      assertTrue(App.shown(AppConstants.errorMessages[6][0]));
      for(int i = 0; i < 32; ++i) {
         App.add("HidRelayDevice");
      }
      // After 32 adds the 33rd gives null with errorMessages[0][0], and deviceNames stays at 32.
      assertNull(App.add("HidRelayDevice"));
      assertTrue(App.shown(AppConstants.errorMessages[0][0]));
      assertEquals(32, frame.deviceNames.size());
      // The first click has nothing selected and should record errorMessages[5][0]; the second,
      // with device 0 selected, leaves 31 devices.
      App.onEdt(() -> {
         frame.deviceList.clearSelection();
         frame.menuBar.getMenu(1).getItem(1).doClick();
         frame.deviceList.setSelectedIndex(0);
         frame.menuBar.getMenu(1).getItem(1).doClick();
         return null;
      });
      assertTrue(App.shown(AppConstants.errorMessages[5][0]));
      assertEquals(31, frame.devices.size());
   }

   @Test
   public void updateInstallsANewerCatalogue() throws Exception {
      MainFrame frame = App.start();
      String bundled = new String(getClass().getResourceAsStream("/Devices.xml").readAllBytes());
      File newer = File.createTempFile("Devices", ".xml");
      // The new file raises the version to 2.0 and appends one more HidRelayDevice entry, hence
      // the 7 catalogue entries expected after installing.
      Files.writeString(newer.toPath(), bundled.replace("<devices version=\"1.0\">", "<devices version=\"2.0\">").replace("</devices>", "<device kind=\"HidRelayDevice\" name=\"USB HID 4 relays\" relayCount=\"4\"/></devices>"));
      String port = String.valueOf(App.freePort());
      // The feed program serves the new file on the free port, and the proxy properties route the
      // program's HTTP requests there whatever host feedUrl names.
      App.board("UpdateFeed.java", port, newer.getPath());
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("http.proxyPort", port);
      try {
         // Fetching gives "null" until the feed process listens.
         App.waitFor("feed up", () -> !StartPoint.messages.load(UpdateChecker.feedUrl, 3).equals("null"));
         new UpdateChecker().run();
         assertEquals("Update [New device(s) available!]", frame.menuBar.getMenu(4).getText());
         // Clicking the first Update item installs the file into DRM_Devices in the home folder;
         // finally clears the proxy even when an assertion fails.
         App.click(frame.menuBar.getMenu(4).getItem(0));
      } finally {
         System.clearProperty("http.proxyHost");
         System.clearProperty("http.proxyPort");
      }
      assertEquals("Update", frame.menuBar.getMenu(4).getText());
      assertEquals("2.0", StartPoint.localVersion);
      assertEquals(7, StartPoint.devices.size());
      File installed = new File(App.home, "DRM_Devices/Devices.xml");
      assertEquals(Files.readString(newer.toPath()), Files.readString(installed.toPath()));
      // Deletes the installed copy, stores the bundled Devices.xml again and resets localVersion
      // so later tests start from the bundled catalogue.
      installed.delete();
      StartPoint.messages.store("Devices.xml", 2);
      StartPoint.localVersion = "1.0";
   }
}
