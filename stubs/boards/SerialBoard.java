/*
 * Stand-in for a serial (VCP) relay board, the hardware SerialRelayDevice talks to. It speaks on
 * its standard input and output, so socat can join it to a pseudo-terminal that jssc lists, and
 * keeps sixteen relay bits in memory: the 5-byte request "ask//" is answered with the two relay
 * bytes, and a write packet 'x', relays 1-8, relays 9-16, '/', '/' stores the bytes and is
 * answered with the same five bytes.
 *
 * Run: socat PTY,link=/dev/ttyUSB7,raw,echo=0 EXEC:"java stubs/boards/SerialBoard.java"
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class SerialBoard {

   public static void main(String[] args) throws IOException {
      DataInputStream in = new DataInputStream(System.in);
      byte[] relays = new byte[2];
      byte[] request = new byte[5];
      while(true) {
         try {
            in.readFully(request);
         } catch (EOFException e) {
            return;
         }
         if(request[0] == 'x') {
            relays[0] = request[1];
            relays[1] = request[2];
            System.out.write(request);
         } else {
            System.out.write(relays);
         }
         System.out.flush();
      }
   }
}
