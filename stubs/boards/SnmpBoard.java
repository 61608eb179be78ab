/*
 * Stand-in for an SNMP relay board, the hardware NetworkRelayDevice2 talks to: an SNMP v2c agent
 * (snmp4j) on 127.0.0.1 at the port given on the command line, answering the community "public"
 * for the OIDs of the bundled catalogue entry. .1.3.6.1.4.1.99999.1.0 is the board's status, its
 * MAC address as text, and .1.3.6.1.4.1.99999.2.0 holds the relay bits as one integer; GET reads
 * them and SET stores them.
 *
 * Run: java -cp snmp4j-3.13.2.jar stubs/boards/SnmpBoard.java 16100
 */
import java.util.HashMap;
import java.util.Map;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpBoard {

   static final Map<OID, Variable> values = new HashMap<>();

   public static void main(String[] args) throws Exception {
      values.put(new OID(".1.3.6.1.4.1.99999.1.0"), new OctetString("02:00:00:12:34:56"));
      values.put(new OID(".1.3.6.1.4.1.99999.2.0"), new Integer32(0));
      Snmp snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/" + args[0])));
      snmp.addCommandResponder(new CommandResponder() {
         @Override
         public synchronized <A extends Address> void processPdu(CommandResponderEvent<A> event) {
            PDU request = event.getPDU();
            if(request == null || !"public".equals(new String(event.getSecurityName()))) {
               return;
            }
            PDU response = new PDU(request);
            response.setType(PDU.RESPONSE);
            for(int i = 0; i < response.size(); ++i) {
               VariableBinding binding = response.get(i);
               Variable value = values.get(binding.getOid());
               if(value == null || request.getType() == PDU.SET && value.getSyntax() != binding.getVariable().getSyntax()) {
                  response.setErrorStatus(PDU.noSuchName);
                  response.setErrorIndex(i + 1);
               } else if(request.getType() == PDU.SET) {
                  values.put(binding.getOid(), binding.getVariable());
               } else {
                  binding.setVariable(value);
               }
            }
            try {
               event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
            } catch (Exception e) {
               e.printStackTrace();
            }
            event.setProcessed(true);
         }
      });
      snmp.listen();
      Thread.currentThread().join();
   }
}
