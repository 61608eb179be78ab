/*
 * Runs every pollPeriod ms: shows the selected device's relay states on the relay buttons and, when
 * the selection or its state changes, its state on the status line, and reports each relay change
 * of any device by a log line in the user's home, a beep and a short tone, as the Settings menu
 * asks.
 */
package bg.alvotro.AlvotroManager294.Main;

import bg.alvotro.AlvotroManager294.Main.constants.AppConstants;

import java.awt.Toolkit;
import java.io.File;
import java.io.FileWriter;
import java.util.Date;
import java.util.TimerTask;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

final class PollTimerTask extends TimerTask {

   private RelayDevice shownDevice;
   private int shownState;

   PollTimerTask(WindowsRegistry registry) {
   }

   @Override
   public final void run() {
      try {
         MainFrame frame = StartPoint.mainFrame;
         int selected = frame.deviceList.getSelectedIndex();
         if(selected >= 0 && selected < frame.devices.size()) {
            RelayDevice device = (RelayDevice)frame.devices.get(selected);
            for(int i = 0; i < device.relayCount && i < 16; ++i) {
               frame.relayButtons[i].setText(device.labels[i] + (device.states[i] == 1 ? " ON" : " OFF"));
            }
            if(device != shownDevice || device.state != shownState) {
               shownDevice = device;
               shownState = device.state;
               Messages.setStatusLine(AppConstants.deviceStatusMessages[device.state], AppConstants.statusColors[device.state]);
            }
         }
         for(Object each : frame.devices.toArray()) {
            RelayDevice device = (RelayDevice)each;
            for(int i = 0; i < device.relayCount; ++i) {
               if(device.states[i] != device.prevStates[i]) {
                  device.prevStates[i] = device.states[i];
                  report(device, i);
               }
            }
         }
      } catch (RuntimeException e) {
         // the list changed while it was read; the next run shows it
      }
   }

   private static void report(RelayDevice device, int relay) {
      if(StartPoint.settings.logOption) {
         try (FileWriter log = new FileWriter(System.getProperty("user.home") + File.separator + "DRM_Log.txt", true)) {
            log.write(new Date() + "\t" + device.name + "\t" + device.labels[relay] + "\t" + (device.states[relay] == 1 ? "ON" : "OFF") + System.lineSeparator());
         } catch (Exception e) {
            System.err.println(e);
         }
      }
      if(StartPoint.settings.beepOption) {
         Toolkit.getDefaultToolkit().beep();
      }
      if(StartPoint.settings.soundOption) {
         try (SourceDataLine line = AudioSystem.getSourceDataLine(new AudioFormat(8000f, 8, 1, true, false))) {
            byte[] tone = new byte[1200];
            for(int i = 0; i < tone.length; ++i) {
               tone[i] = (byte)(Math.sin(2 * Math.PI * i * 880 / 8000.0) * 80);
            }
            line.open();
            line.start();
            line.write(tone, 0, tone.length);
            line.drain();
         } catch (Exception e) {
            // no sound device
         }
      }
   }
}
