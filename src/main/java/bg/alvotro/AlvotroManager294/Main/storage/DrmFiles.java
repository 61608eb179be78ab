/*
 * Files of the program: the settings in DrmSys.dat in the user's home, and project files that hold
 * the device list (each device's record with its name, host, port, password and protocol, and its
 * relay names).
 */
package bg.alvotro.AlvotroManager294.Main.storage;

import bg.alvotro.AlvotroManager294.Main.RelayConfig;
import bg.alvotro.AlvotroManager294.Main.RelayDevice;
import bg.alvotro.AlvotroManager294.Main.StartPoint;
import bg.alvotro.AlvotroManager294.Main.settings.Settings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class DrmFiles {

   /**
    * Replaces the shared settings with a fresh Settings (filePath "", onMode true, the other
    * options false) and writes it at once, so DrmSys.dat exists afterwards.
    */
   public static void createDefaults() throws IOException {
      StartPoint.settings = new Settings();
      saveSettings();
   }

   /**
    * Serialises the whole StartPoint.settings object into DrmSys.dat under user.home, overwriting
    * it; reading it back needs Settings to keep serialVersionUID 1.
    */
   public static void saveSettings() throws IOException {
      try (ObjectOutputStream stream = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(System.getProperty("user.home") + File.separator + "DrmSys.dat")))) {
         stream.writeObject(StartPoint.settings);
      }
   }

   /**
    * Writes the device count as an int, then for each device a record from its entry with name,
    * host, port, password and protocol set from the device, followed by its labels array. count
    * reads exactly this layout, so the two must change together.
    */
   public static void save(String path) throws IOException {
      try (ObjectOutputStream stream = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(path)))) {
         stream.writeInt(StartPoint.mainFrame.devices.size());
         for(Object each : StartPoint.mainFrame.devices) {
            RelayDevice device = (RelayDevice)each;
            RelayConfig record = device.entry.copy();
            record.name = device.name;
            record.host = device.host;
            record.port = device.port;
            record.password = device.password;
            record.protocol = device.protocol;
            stream.writeObject(record);
            stream.writeObject(device.labels);
         }
      }
   }

   /** Replaces the device list with the project file's devices and returns how many it held. */
   public static int count(String path) throws IOException, ClassNotFoundException {
      // Every record is read before any device is removed, so a short or unreadable file throws
      // here and leaves the current list as it was.
      ArrayList records = new ArrayList();
      ArrayList labels = new ArrayList();
      try (ObjectInputStream stream = new ObjectInputStream(new BufferedInputStream(new FileInputStream(path)))) {
         // A count of 0 or less reads nothing, clears the list and returns 0.
         for(int i = stream.readInt(); i > 0; --i) {
            records.add(stream.readObject());
            labels.add(stream.readObject());
         }
      }
      while(!StartPoint.mainFrame.devices.isEmpty()) {
         StartPoint.mainFrame.removeDevice(0);
      }
      for(int i = 0; i < records.size(); ++i) {
         // addDevice can give null (the tests see this once 32 devices exist); such a record keeps
         // no labels but is still counted in the return value.
         RelayDevice device = StartPoint.mainFrame.addDevice((RelayConfig)records.get(i));
         if(device != null) {
            String[] names = (String[])labels.get(i);
            // Copies only as many names as both arrays hold, so a saved relay count that differs
            // from the entry's neither overflows nor fails; 8 saved names into 4 labels keeps the
            // first 4.
            System.arraycopy(names, 0, device.labels, 0, Math.min(names.length, device.labels.length));
         }
      }
      return records.size();
   }
}
