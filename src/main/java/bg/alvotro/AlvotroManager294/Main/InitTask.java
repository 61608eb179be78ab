/*
 * Performs the start-up work that StartPoint queues on the Swing event thread: building the main
 * frame, wiring the relay buttons and device list, and starting the periodic poll. It then settles
 * which Devices.xml copy supplies the local version, restores saved settings into the menu items
 * and shows the window. Setting StartPoint.ready comes last because main spins on that flag before
 * adding the tray icon and starting the update check.
 */
package bg.alvotro.AlvotroManager294.Main;

import bg.alvotro.AlvotroManager294.Main.settings.Settings;
import bg.alvotro.AlvotroManager294.Main.storage.DrmFiles;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Timer;

final class InitTask implements Runnable {

   @Override
   public final void run() {
      StartPoint.mainFrame.initComponents();
      WindowsRegistry registry = StartPoint.registry;

      // Action commands are the one-based relay numbers, so button 0 reports "1"; relayButtons
      // must hold at least sixteen entries.
      for(int index = 0; index < 16; ++index) {
         StartPoint.mainFrame.relayButtons[index].setActionCommand(String.valueOf(index + 1));
         StartPoint.mainFrame.relayButtons[index].addActionListener(new RelayButtonListener(registry));
      }

      Timer pollTimer = StartPoint.mainFrame.pollTimer;
      PollTimerTask pollTask = new PollTimerTask(registry);
      // The first poll runs at once, then at a fixed rate of one per pollPeriod milliseconds,
      // timed from the planned start rather than from when the last poll ended.
      pollTimer.scheduleAtFixedRate(pollTask, 0L, StartPoint.mainFrame.pollPeriod);
      StartPoint.mainFrame.deviceList.addListSelectionListener(new DeviceSelectionListener(registry));
      MainFrame frame = StartPoint.mainFrame;
      String bundledVersion = StartPoint.messages.load("Devices.xml", 2);
      String userVersion;
      // The user's DRM_Devices copy counts only when its load result is neither "none" nor "null";
      // then the case-insensitive, character-by-character larger version wins, with ties kept on
      // the user copy, so bundled "1.5" against user "1.4" stores the bundled file.
      if(!(userVersion = StartPoint.messages.load(System.getProperty("user.home") + System.getProperty("file.separator") + "DRM_Devices" + System.getProperty("file.separator") + "Devices.xml", 1)).equalsIgnoreCase("none") && !userVersion.equalsIgnoreCase("null")) {
         if(bundledVersion.compareToIgnoreCase(userVersion) > 0) {
            StartPoint.messages.store("Devices.xml", 2);
            StartPoint.localVersion = bundledVersion;
         } else {
            StartPoint.messages.store(System.getProperty("user.home") + System.getProperty("file.separator") + "DRM_Devices" + System.getProperty("file.separator") + "Devices.xml", 1);
            StartPoint.localVersion = userVersion;
         }
      } else {
         StartPoint.messages.store("Devices.xml", 2);
         Messages.reset("");
         StartPoint.localVersion = bundledVersion;
      }

      String separator = System.getProperty("file.separator");
      // On any failure here, including a missing file or an object of the wrong class, the stream
      // is closed, settings keep their earlier value and DrmFiles.createDefaults is tried, with
      // its own errors ignored.
      try (ObjectInputStream stream = new ObjectInputStream(new BufferedInputStream(new FileInputStream(System.getProperty("user.home") + separator + "DrmSys.dat")))) {
         StartPoint.settings = (Settings)stream.readObject();
      } catch (Exception e) {
         try {
            DrmFiles.createDefaults();
         } catch (Exception ignored) {
         }
      }

      if(StartPoint.settings.onMode) {
         Messages.setMode(207);
         StartPoint.mainFrame.offItem.setSelected(false);
         StartPoint.mainFrame.onItem.setSelected(true);
      } else {
         Messages.setMode(0);
         StartPoint.mainFrame.offItem.setSelected(true);
         StartPoint.mainFrame.onItem.setSelected(false);
      }

      // Ticked when the current user's Run key holds a value with this name, whatever its content.
      StartPoint.mainFrame.startupItem.setSelected(WindowsRegistry.readReg("HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run", "DRMsoftware_2.94") != null);
      StartPoint.mainFrame.trayItem.setSelected(StartPoint.settings.trayOption);
      StartPoint.mainFrame.logItem.setSelected(StartPoint.settings.logOption);
      StartPoint.mainFrame.soundItem.setSelected(StartPoint.settings.soundOption);
      StartPoint.mainFrame.beepItem.setSelected(StartPoint.settings.beepOption);
      StartPoint.mainFrame.window.setVisible(true);
      frame.panel.setVisible(true);
      // A saved file is reopened only when a path is stored and the tray option is on; count's
      // result picks the open or closed status, and any error is printed and skipped.
      if(!StartPoint.settings.filePath.isEmpty() && StartPoint.settings.trayOption) {
         try {
            int loadResult = DrmFiles.count(StartPoint.settings.filePath);
            Messages.showOpen();
            StartPoint.mainFrame.window.setTitle(StartPoint.settings.filePath + " - Acme Relay Manager");
            StartPoint.mainFrame.fileChooser.setSelectedFile(new File(StartPoint.settings.filePath));
            if(loadResult > 0) {
               Messages.showOpen();
            } else {
               Messages.showClosed();
            }
         } catch (Exception e) {
            System.err.print(e);
         }
      }

      StartPoint.splash.setVisible(false);
      StartPoint.ready = true;
   }
}
