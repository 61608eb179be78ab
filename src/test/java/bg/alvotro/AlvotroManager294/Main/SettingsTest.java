/*
 * Tests that menu choices and the last project survive a restart, and how opening missing and
 * empty project files is reported. restart disposes the current window and builds a new MainFrame
 * through InitTask on the event thread, which reads DrmSys.dat and the last project from the same
 * temporary home. The first test clicks tray, sound and beep again in finally so later tests get
 * them back unselected.
 */
package bg.alvotro.AlvotroManager294.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bg.alvotro.AlvotroManager294.Main.constants.AppConstants;

import java.io.File;

import org.junit.Test;

public class SettingsTest {

   /** Builds a new main window from the saved settings, as the next start does. */
   static MainFrame restart() throws Exception {
      // StartPoint.mainFrame is replaced before InitTask runs, so InitTask fills the new frame;
      // the next App.start puts its listener on the new status label.
      App.onEdt(() -> {
         StartPoint.mainFrame.window.dispose();
         StartPoint.mainFrame = new MainFrame();
         new InitTask().run();
         return null;
      });
      return StartPoint.mainFrame;
   }

   @Test
   public void settingsAndTheLastProjectComeBackAfterARestart() throws Exception {
      MainFrame frame = App.start();
      // The first device gets label "Pump", port 5001 and UDP so the reload can be checked field
      // by field.
      App.add("NetworkRelayDevice").labels[0] = "Pump";
      App.onEdt(() -> {
         frame.portField.setText("5001");
         frame.protocolField.setText("UDP");
         frame.applyButton.doClick();
         return null;
      });
      App.add("HidRelayDevice");
      String path = new File(App.home, "project.drm").getPath();
      App.onEdt(() -> {
         // Saving makes path the last project; tray, sound and beep are clicked only when off
         // because a click toggles them.
         frame.saveProject(path);
         frame.offItem.doClick();
         for(javax.swing.JMenuItem item : new javax.swing.JMenuItem[]{frame.trayItem, frame.soundItem, frame.beepItem}) {
            if(!item.isSelected()) {
               item.doClick();
            }
         }
         frame.startupItem.doClick();
         return null;
      });
      // Expects errorMessages[11][0] and [23][0] and the startup item left unticked.
      assertTrue(App.shown(AppConstants.errorMessages[11][0]));
      assertTrue(App.shown(AppConstants.errorMessages[23][0]));
      assertFalse(frame.startupItem.isSelected());

      MainFrame next = restart();
      try {
         assertTrue(next.offItem.isSelected());
         assertTrue(next.trayItem.isSelected() && next.soundItem.isSelected() && next.beepItem.isSelected());
         // The restored title starts with the reloaded project path.
         assertEquals(path + " - Acme Relay Manager", next.window.getTitle());
         assertEquals(2, next.devices.size());
         RelayDevice reloaded = (RelayDevice)next.devices.get(0);
         assertEquals("Pump", reloaded.labels[0]);
         assertEquals("5001", reloaded.port);
         assertEquals("UDP", reloaded.protocol);
         assertEquals("USB HID 8 relays", next.deviceNames.get(1));
         App.onEdt(() -> {
            // After a closing event the window is only hidden, as the isVisible check shows, so
            // finally can show it again.
            next.window.dispatchEvent(new java.awt.event.WindowEvent(next.window, java.awt.event.WindowEvent.WINDOW_CLOSING));
            return null;
         });
         assertFalse(next.window.isVisible());
      } finally {
         App.onEdt(() -> {
            // Undoes the three choices for later tests; offItem stays selected.
            next.window.setVisible(true);
            next.trayItem.doClick();
            next.soundItem.doClick();
            next.beepItem.doClick();
            return null;
         });
      }
   }

   @Test
   public void openProjectReportsMissingAndEmptyFiles() throws Exception {
      MainFrame frame = App.start();
      String empty = new File(App.home, "empty.drm").getPath();
      App.onEdt(() -> {
         // The two opens, of a file not yet there and of one saved with no devices, should
         // together record errorMessages[8][0] and [13][0]; filePath ends as the empty project's
         // path.
         frame.openProject(empty);
         frame.saveProject(empty);
         frame.openProject(empty);
         return null;
      });
      assertTrue(App.shown(AppConstants.errorMessages[8][0]));
      assertTrue(App.shown(AppConstants.errorMessages[13][0]));
      assertEquals(empty, StartPoint.settings.filePath);
   }
}
