/* Replacement for the host's SNMP library: decodes an SNMP v1 or v2c trap message with snmp4j. */
package ni.snmplib;

import java.io.IOException;
import java.nio.ByteBuffer;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.asn1.BER;
import org.snmp4j.asn1.BERInputStream;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class SnmpTrapParser {
    private final PDU pdu;
    private final String agentAddr;

    public SnmpTrapParser(byte[] raw) throws IOException {
        BERInputStream in = new BERInputStream(ByteBuffer.wrap(raw));
        BER.decodeHeader(in, new BER.MutableByte());
        Integer32 version = new Integer32();
        version.decodeBER(in);
        new OctetString().decodeBER(in);
        pdu = version.getValue() == SnmpConstants.version1 ? new PDUv1() : new PDU();
        pdu.decodeBER(in);
        if (pdu instanceof PDUv1) {
            agentAddr = ((PDUv1) pdu).getAgentAddress().toString();
        } else {
            // A v2c trap names its agent in snmpTrapAddress.0, when it does.
            Variable addr = pdu.getVariable(SnmpConstants.snmpTrapAddress);
            agentAddr = addr == null ? "0.0.0.0" : addr.toString();
        }
    }

    public int getVariableNumber() {
        return pdu.size();
    }

    public VariableBinding getVariable(int i) {
        return pdu.get(i);
    }

    public String getAgentAddr() {
        return agentAddr;
    }
}
