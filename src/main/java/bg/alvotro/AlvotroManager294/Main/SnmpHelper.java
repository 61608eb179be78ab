/*
 * SNMP v2c get and set through snmp4j, with the board password as the community.
 */
package bg.alvotro.AlvotroManager294.Main;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.AssignableFromString;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import java.net.InetAddress;

final class SnmpHelper {

   private static PDU send(String host, int port, String community, int type, VariableBinding binding) throws Exception {
      try (Snmp snmp = new Snmp(new DefaultUdpTransportMapping())) {
         snmp.listen();
         CommunityTarget target = new CommunityTarget(new UdpAddress(InetAddress.getByName(host), port), new OctetString(community));
         target.setVersion(SnmpConstants.version2c);
         target.setTimeout(2000L);
         target.setRetries(1);
         PDU pdu = new PDU();
         pdu.setType(type);
         pdu.add(binding);
         ResponseEvent event = snmp.send(pdu, target);
         PDU response = event.getResponse();
         if(response == null || response.getErrorStatus() != PDU.noError || response.get(0).getVariable().isException()) {
            return null;
         }
         return response;
      }
   }

   /** The value at oid as text, or null when the board does not answer or has no such value. */
   static String snmpGet(String host, int port, String oid, String community) {
      try {
         PDU response = send(host, port, community, PDU.GET, new VariableBinding(new OID(oid)));
         return response == null ? null : response.get(0).getVariable().toString();
      } catch (Exception e) {
         return null;
      }
   }

   /** Sets oid to value of the given SMI syntax (2 is INTEGER); 1 when the board took it, else 0. */
   static int snmpSet(String host, int port, String oid, byte syntax, String value, String community) {
      try {
         Variable variable = AbstractVariable.createFromSyntax(syntax);
         ((AssignableFromString)variable).setValue(value);
         return send(host, port, community, PDU.SET, new VariableBinding(new OID(oid), variable)) == null ? 0 : 1;
      } catch (Exception e) {
         return 0;
      }
   }
}
