/*
 * Stand-in for an HTTP relay board (the hardware that RelayBoardController talks to). It serves
 * /command.html on 127.0.0.1 at the port given on the command line and keeps sixteen relay bits in
 * memory. "MMC=?" answers the board's MAC address, which lies outside the vendor's own prefix,
 * "ASG=?" answers the relay bits as four hex digits and "ASG=XXXX" sets them. A request whose P
 * differs from the password (second argument, default 1234) is answered with an empty page.
 *
 * Run: java stubs/boards/HttpBoard.java 8080 1234
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HttpBoard {

   static int relays = 0;

   public static void main(String[] args) throws Exception {
      int port = Integer.parseInt(args[0]);
      String password = args.length > 1 ? args[1] : "1234";
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      server.createContext("/command.html", exchange -> {
         Map<String, String> query = new HashMap<>();
         String raw = exchange.getRequestURI().getRawQuery();
         for(String pair : (raw == null ? "" : raw).split("&")) {
            int equals = pair.indexOf('=');
            if(equals > 0) {
               query.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
         }
         StringBuilder body = new StringBuilder();
         if(password.equals(query.get("P"))) {
            if("?".equals(query.get("MMC")) || "%3F".equals(query.get("MMC"))) {
               body.append("MMC=02:00:00:AB:CD:EF;");
            }
            String asg = query.get("ASG");
            if(asg != null) {
               synchronized(HttpBoard.class) {
                  if(!asg.equals("?") && !asg.equals("%3F")) {
                     relays = Integer.parseInt(asg, 16) & 0xFFFF;
                  }
                  body.append(String.format("ASG=%04X;", relays));
               }
            }
         }
         byte[] bytes = body.toString().getBytes(StandardCharsets.US_ASCII);
         exchange.getResponseHeaders().set("Content-Type", "text/html");
         exchange.sendResponseHeaders(200, bytes.length);
         exchange.getResponseBody().write(bytes);
         exchange.close();
      });
      server.start();
      System.out.println("HTTP relay board on 127.0.0.1:" + port);
   }
}
