/*
 * Stand-in for a TCP/UDP relay board (the hardware that NetworkRelayDevice talks to). It listens
 * on 127.0.0.1 at the port given on the command line, for TCP and UDP alike, and keeps sixteen
 * relay bits in memory: the 5-byte request "ask//" is answered with the two relay bytes, and a
 * write frame 'x', relays 1-8, relays 9-16, '/', '/' stores the bytes and is answered with 'x'
 * and the two bytes.
 *
 * Run: java stubs/boards/TcpUdpBoard.java 5000
 */
import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class TcpUdpBoard {

   static final byte[] relays = new byte[2];

   static synchronized byte[] answer(byte[] request) {
      if(request[0] == 'x') {
         relays[0] = request[1];
         relays[1] = request[2];
         return new byte[]{'x', relays[0], relays[1]};
      }
      return relays.clone();
   }

   public static void main(String[] args) throws Exception {
      int port = Integer.parseInt(args[0]);
      InetAddress loopback = InetAddress.getByName("127.0.0.1");
      DatagramSocket udp = new DatagramSocket(port, loopback);
      Thread udpThread = new Thread(() -> {
         byte[] buffer = new byte[5];
         while(true) {
            try {
               DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
               udp.receive(packet);
               byte[] reply = answer(Arrays.copyOf(packet.getData(), 5));
               udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (Exception e) {
               System.err.println("UDP: " + e);
            }
         }
      });
      udpThread.setDaemon(true);
      udpThread.start();
      try (ServerSocket tcp = new ServerSocket(port, 50, loopback)) {
         System.out.println("TCP/UDP relay board on 127.0.0.1:" + port);
         while(true) {
            try (Socket client = tcp.accept()) {
               byte[] request = new byte[5];
               new DataInputStream(client.getInputStream()).readFully(request);
               client.getOutputStream().write(answer(request));
            } catch (Exception e) {
               System.err.println("TCP: " + e);
            }
         }
      }
   }
}
