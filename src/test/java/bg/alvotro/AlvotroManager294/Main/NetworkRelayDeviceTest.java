/*
 * Tests network relay devices against a board program that answers over TCP and UDP, against a
 * socket that accepts but never answers, and with a port that is not a number. connectTo fills
 * host, port and protocol, applies them and presses the toggle in one event-thread task.
 * switchAndReadBack clicks two relay buttons, waits until both states are written and then reads
 * all relays back from the board.
 */
package bg.alvotro.AlvotroManager294.Main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class NetworkRelayDeviceTest {

   static void connectTo(MainFrame frame, String port, String protocol) throws Exception {
      App.onEdt(() -> {
         frame.hostField.setText("127.0.0.1");
         frame.portField.setText(port);
         frame.protocolField.setText(protocol);
         frame.applyButton.doClick();
         frame.toggleButton.doClick();
         return null;
      });
   }

   static void switchAndReadBack(RelayDevice device, int first, int second, int[] expected) throws Exception {
      App.click(StartPoint.mainFrame.relayButtons[first]);
      App.click(StartPoint.mainFrame.relayButtons[second]);
      // Waiting also until the second relay is no longer pending ensures no write is still queued
      // when readRelays asks the board; expected lists all 8 relays.
      App.waitFor("relays written", () -> device.states[first] == expected[first] && device.states[second] == expected[second] && !device.outputModel.isPending(second));
      assertArrayEquals(expected, device.readRelays());
   }

   @Test
   public void switchTwoRelaysOverTcpThenUdp() throws Exception {
      MainFrame frame = App.start();
      String port = String.valueOf(App.freePort());
      App.board("TcpUdpBoard.java", port);
      RelayDevice device = App.add("NetworkRelayDevice");
      connectTo(frame, port, "TCP");
      // Both state 0 and state 4 count as open here.
      App.waitFor("open over TCP", () -> device.state == 0 || device.state == 4);
      switchAndReadBack(device, 0, 2, new int[]{1, 0, 1, 0, 0, 0, 0, 0});
      App.click(frame.toggleButton);
      assertEquals(2, device.state);

      // The same device and board are reused, so relay 2 stays on from the TCP part; toggling 0
      // and 7 then gives {0, 0, 1, 0, 0, 0, 0, 1}.
      connectTo(frame, port, "UDP");
      App.waitFor("open over UDP", () -> device.state == 0 || device.state == 4);
      switchAndReadBack(device, 0, 7, new int[]{0, 0, 1, 0, 0, 0, 0, 1});
      App.click(frame.toggleButton);
      assertEquals(2, device.state);
   }

   @Test
   public void boardThatDoesNotAnswerGetsItsConnectionClosed() throws Exception {
      MainFrame frame = App.start();
      // Listens on loopback with a backlog of 50 and never replies.
      try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
         RelayDevice device = App.add("NetworkRelayDevice");
         connectTo(frame, String.valueOf(silent.getLocalPort()), "TCP");
         // State is 1 right after the toggle, before the board could answer.
         assertEquals(1, device.state);
         try (Socket accepted = silent.accept()) {
            accepted.setSoTimeout(2000);
            DataInputStream request = new DataInputStream(accepted.getInputStream());
            // The program sends a 5-byte request; read giving -1 shows it then closed its side for
            // lack of an answer, and the 2-second timeout turns a hang into a failure instead of a
            // block.
            request.readFully(new byte[5]);
            assertEquals(-1, request.read());
         }
      }
   }

   @Test
   public void portThatIsNotANumberIsRefused() throws Exception {
      MainFrame frame = App.start();
      RelayDevice device = App.add("NetworkRelayDevice");
      connectTo(frame, "abc", "TCP");
      assertTrue(App.shown("Invalid Port"));
      // "abc" records "Invalid Port" and leaves the device in state 3.
      assertEquals(3, device.state);
   }
}
