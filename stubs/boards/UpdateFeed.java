/*
 * Stand-in for the update server that UpdateChecker and the Update menu download Devices.xml
 * from. It answers every path with the catalogue file given on its command line, so the program
 * reaches it through the JVM's proxy settings and its URL stays as it is.
 *
 * Run: java stubs/boards/UpdateFeed.java 8090 my/Devices.xml
 * then start the program with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8090
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateFeed {

   public static void main(String[] args) throws Exception {
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
      server.createContext("/", exchange -> {
         byte[] body = Files.readAllBytes(Path.of(args[1]));
         exchange.getResponseHeaders().set("Content-Type", "text/xml");
         exchange.sendResponseHeaders(200, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      server.start();
   }
}
