/*
 * One device record: a catalogue entry of Devices.xml or a device saved in a project file. kind
 * names the driver class; pins are "group.bit" strings and the invert strings hold one '0' or '1'
 * per relay.
 */
package bg.alvotro.AlvotroManager294.Main;

import java.io.Serializable;
import java.util.ArrayList;

public class RelayConfig implements Serializable, Cloneable {

   private static final long serialVersionUID = 1L;

   public String kind, relayCount, name, host, port, protocol, password, model, owner, tag, description, version;
   public String readInvert, writeInvert;
   public ArrayList inputPins = new ArrayList(), outputPins = new ArrayList();
   // SNMP boards
   public String oidPrefix, statusOid, chipType;
   public ArrayList readGroups = new ArrayList(), writeGroups = new ArrayList();
   // HTTP boards
   public String statusCommand, mac, unitName, location;
   // serial boards
   public String pulseMode, deviceMode, portTypeIndex, portIndex, baudRateIndex;
   public int baudIndex;

   public RelayConfig copy() {
      try {
         return (RelayConfig)clone();
      } catch (CloneNotSupportedException e) {
         throw new IllegalStateException(e);
      }
   }
}
