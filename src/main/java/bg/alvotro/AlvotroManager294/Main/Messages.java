/*
 * Dialogs, the status line, the Update menu notice and the device catalogue. show opens a dialog
 * while the dialog mode is on (setMode(207)); with it off (setMode(0)) the text goes to the status
 * line instead. load and store read a Devices.xml from a file (source 1), a classpath resource
 * (source 2) or a URL (source 3).
 */
package bg.alvotro.AlvotroManager294.Main;

import bg.alvotro.AlvotroManager294.Main.constants.AppConstants;

import java.awt.Color;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class Messages {

   private static int mode = 207;

   public static void setMode(int newMode) {
      mode = newMode;
   }

   public static void show(String text, String title, int type) {
      if(mode != 0) {
         JOptionPane.showMessageDialog(StartPoint.mainFrame.window, text, title, type);
      } else {
         setStatusLine(text, Color.yellow);
      }
   }

   public static void setStatusLine(String text, Color color) {
      if(StartPoint.mainFrame.statusLabel != null) {
         StartPoint.mainFrame.statusLabel.setText(text);
         StartPoint.mainFrame.statusLabel.setBackground(color);
      }
   }

   public static void init() {
      setStatusLine(AppConstants.deviceStatusMessages[3], AppConstants.statusColors[3]);
   }

   public static void showOpen() {
      setStatusLine(AppConstants.errorMessages[10][0], Color.green);
   }

   public static void showClosed() {
      setStatusLine(AppConstants.errorMessages[13][0], Color.yellow);
   }

   /** Puts the Update menu back to its plain look, followed by the given text. */
   public static void reset(String text) {
      if(StartPoint.mainFrame.menuBar != null) {
         StartPoint.mainFrame.menuBar.getMenu(4).setText("Update" + text);
         StartPoint.mainFrame.menuBar.getMenu(4).setForeground(UIManager.getColor("Menu.foreground"));
      }
   }

   public static boolean isValidPort(String text) {
      try {
         int port = Integer.parseInt(text);
         return port > 0 && port <= 65535;
      } catch (NumberFormatException e) {
         return false;
      }
   }

   private static Element parse(String path, int source) throws Exception {
      InputStream input;
      if(source == 1) {
         input = new FileInputStream(path);
      } else if(source == 2) {
         input = Messages.class.getResourceAsStream("/" + path);
      } else {
         URLConnection connection = new URL(path).openConnection();
         connection.setConnectTimeout(5000);
         connection.setReadTimeout(5000);
         input = connection.getInputStream();
      }
      try {
         return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).getDocumentElement();
      } finally {
         input.close();
      }
   }

   /** The catalogue's version; "none" when it has none and "null" when it can't be read. */
   public String load(String path, int source) {
      try {
         String version = parse(path, source).getAttribute("version");
         return version.isEmpty() ? "none" : version;
      } catch (Exception e) {
         return "null";
      }
   }

   /** Replaces StartPoint.devices with one RelayConfig per device entry of the catalogue. */
   public void store(String path, int source) {
      ArrayList configs = new ArrayList();
      try {
         NodeList entries = parse(path, source).getElementsByTagName("device");
         for(int i = 0; i < entries.getLength(); ++i) {
            RelayConfig config = new RelayConfig();
            NamedNodeMap attributes = entries.item(i).getAttributes();
            for(int j = 0; j < attributes.getLength(); ++j) {
               Node attribute = attributes.item(j);
               Field field = RelayConfig.class.getField(attribute.getNodeName());
               String value = attribute.getNodeValue();
               if(field.getType() == int.class) {
                  field.setInt(config, Integer.parseInt(value));
               } else if(field.getType() == ArrayList.class) {
                  field.set(config, new ArrayList(Arrays.asList(value.split(","))));
               } else {
                  field.set(config, value);
               }
            }
            configs.add(config);
         }
      } catch (Exception e) {
         System.err.println("Devices catalogue " + path + ": " + e);
         return;
      }
      StartPoint.devices = configs;
   }
}
