/*
 * Tests serial relay devices through pseudo-terminals that socat links to paths under /dev, with a
 * board program or a silent sleep on the far end. They cover opening, switching and reading back
 * relays with logging to DRM_Log.txt, opening a port that appears only later, and closing while
 * reads on a silent port time out. Board processes run until the JVM exits, so each test uses its
 * own port path.
 */
package bg.alvotro.AlvotroManager294.Main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.TimerTask;
import java.util.concurrent.FutureTask;

import org.junit.Test;

public class SerialRelayDeviceTest {

   static void serialBoard(String port) throws Exception {
      // Runs SerialBoard.java with the test JVM's java launcher behind the given path.
      pty(port, System.getProperty("java.home") + "/bin/java stubs/boards/SerialBoard.java");
   }

   /** Links port to a pseudo-terminal whose other end is the given command, through socat. */
   static void pty(String port, String command) throws Exception {
      // raw,echo=0 passes bytes unchanged and unechoed; the command is quoted so socat takes it,
      // spaces and all, as one EXEC address.
      App.board("socat", "PTY,link=" + port + ",raw,echo=0", "EXEC:\"" + command + "\"");
      // Waits up to about 10 seconds until the link exists, so the program can find the port.
      App.waitFor("socat links " + port, () -> new File(port).exists());
   }

   @Test
   public void openSwitchTwoRelaysReadBackCloseAndLogTheChanges() throws Exception {
      MainFrame frame = App.start();
      serialBoard("/dev/ttyUSB9");
      RelayDevice device = App.add("SerialRelayDevice");
      // Clicked only when off, since a click toggles it and the choice lasts across tests.
      if(!frame.logItem.isSelected()) {
         App.click(frame.logItem);
      }
      // Refresh lists the ports, so the linked path can be chosen; the assertion after it checks
      // it was found.
      App.click(frame.refreshButton);
      App.onEdt(() -> {
         frame.portCombo.setSelectedItem("/dev/ttyUSB9");
         // Baud index 3, checked again after opening to show opening keeps it.
         frame.baudCombo.setSelectedIndex(3);
         return null;
      });
      assertEquals("/dev/ttyUSB9", frame.portCombo.getSelectedItem());
      App.click(frame.toggleButton);
      assertEquals(0, device.state);
      assertEquals(3, frame.baudCombo.getSelectedIndex());
      assertEquals("Close", frame.toggleButton.getText());

      App.click(frame.relayButtons[1]);
      App.click(frame.relayButtons[3]);
      // Waiting also for relay 3 to leave pending means no write is still queued.
      App.waitFor("relays 2 and 4 on", () -> device.states[1] == 1 && device.states[3] == 1 && !device.outputModel.isPending(3));
      // Read on the device's own timer, after its write has had its reply.
      FutureTask<int[]> read = new FutureTask<>(device::readRelays);
      // A java.util.Timer runs its tasks one at a time on one thread, so this read never overlaps
      // the device's own port traffic; read.get waits for its result.
      device.timer.schedule(new TimerTask() {
         @Override
         public void run() {
            read.run();
         }
      }, 0L);
      // Arrays are 0-based: indexes 1 and 3 are the buttons labelled Relay 2 and Relay 4.
      assertArrayEquals(new int[]{0, 1, 0, 1, 0, 0, 0, 0}, read.get());
      App.waitFor("Relay 2 ON on its button", () -> frame.relayButtons[1].getText().equals("Relay 2 ON"));
      File log = new File(App.home, "DRM_Log.txt");
      App.waitFor("log line", () -> {
         try {
            // A log line holds device name, relay name and state separated by tabs.
            return Files.readString(log.toPath()).contains("USB VCP 8 relays\tRelay 4\tON");
         } catch (java.io.IOException e) {
            return false;
         }
      });

      App.click(frame.toggleButton);
      assertEquals(2, device.state);
      assertEquals("Open", frame.toggleButton.getText());
   }

   @Test
   public void missingPortKeepsTryingUntilTheBoardComesBack() throws Exception {
      MainFrame frame = App.start();
      RelayDevice device = App.add("SerialRelayDevice");
      // Added by hand, since nothing exists at this path yet.
      App.onEdt(() -> {
         frame.portCombo.addItem("/dev/ttyUSB8");
         frame.portCombo.setSelectedItem("/dev/ttyUSB8");
         return null;
      });
      App.click(frame.toggleButton);
      assertEquals(1, device.state);
      App.waitFor("still trying", () -> App.shown("Unable to open, still trying..."));
      serialBoard("/dev/ttyUSB8");
      App.waitFor("reconnected", () -> device.state == 0 || device.state == 4);
   }

   @Test
   public void closeSticksWhileAReadOnASilentBoardIsInFlight() throws Exception {
      MainFrame frame = App.start();
      // sleep never reads or writes, so every read on this port times out.
      pty("/dev/ttyUSB6", "sleep 100000");
      RelayDevice device = App.add("SerialRelayDevice");
      App.onEdt(() -> {
         frame.portCombo.addItem("/dev/ttyUSB6");
         frame.portCombo.setSelectedItem("/dev/ttyUSB6");
         return null;
      });
      App.click(frame.toggleButton);
      assertEquals(0, device.state);
      // A read that times out on the open port still gives state 1, and the watcher opens it again.
      jssc.SerialPort first = ((SerialRelayDevice)device).serialPort;
      // A new SerialPort object shows the port was opened again.
      App.waitFor("port opened again", () -> ((SerialRelayDevice)device).serialPort != first);
      Thread.sleep(1000L);
      // The close must stick through the retry loop: 3 seconds later the state is still 2 and the
      // button reads Open.
      App.click(frame.toggleButton);
      Thread.sleep(3000L);
      assertEquals(2, device.state);
      assertEquals("Open", frame.toggleButton.getText());
   }
}
