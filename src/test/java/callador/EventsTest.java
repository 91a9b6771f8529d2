/*
 * Tests the event path of a node: checking that the device is reachable, creating a subscription
 * that points at the host's HTTPS listener, enabling per-type alert filters, and clearing the
 * subscription. It also parses SNMP v1 traps whose variable carries a Redfish event as JSON. Traps
 * are built here with the SNMP4J BER encoder, so parsing sees bytes in wire form. The listener
 * port comes from the host config file named by a system property, and a test that swaps the file
 * restores the process-wide property afterwards.
 */
package callador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.PlatformEventData;
import com.intel.dcm.intf.plugin.helpers.SeverityLevel;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.asn1.BER;
import org.snmp4j.asn1.BEROutputStream;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

import standin.HostExample;

class EventsTest extends PluginFixture
{
    private static final String SUBSCRIPTIONS = "/redfish/v1/EventService/Subscriptions";
    /**
     * Passed to the plugin as the local address for route checks and as the event destination.
     */
    private static final InetAddress HOST = InetAddress.getLoopbackAddress();

    @Test
    void eventRouteIsVerifiedAgainstTheDevicePort() throws Exception
    {
        NodeMgmt node = node("password");
        assertEquals(true, call(h -> node.verifyEventRoute(h, HOST)));
        // Binding port 0 yields a free port, and closing the socket at once leaves a port with no
        // listener, so the route check against it answers false.
        int closed;
        try (ServerSocket s = new ServerSocket(0))
        {
            closed = s.getLocalPort();
        }
        NodeMgmt unreachable = mgmt.getNodeMgmtInstance(HostExample.nodeProperties("127.0.0.1", "" + closed, "admin", "password"));
        assertEquals(false, call(h -> unreachable.verifyEventRoute(h, HOST)));
    }

    @Test
    void subscriptionIsMadeRegisteredAndCleared() throws Exception
    {
        NodeMgmt node = identified();
        // The answer is the subscription id, which is also the member's path segment under
        // Subscriptions.
        String token = (String) call(h -> node.setNodeEventsDestinationAddress(h, HOST));
        // 8643 is the listener port from the host config file, the value the next test replaces.
        assertEquals("https://127.0.0.1:8643/DcmHttpEventListener/redfish/event",
            resource(SUBSCRIPTIONS + "/" + token).get("Destination").asText());

        NodeCapabilityType[] types = {NodeCapabilityType.FAN_EVENT, NodeCapabilityType.POWER_SUPPLY_EVENT};
        // Registering answers the same subscription id and sends the per-type alert filters to the
        // manager as a configuration import buffer.
        assertEquals(token, call(h -> node.registerOnEvents(h, types)));
        String filters = resource("/redfish/v1/Managers/1/Actions/Oem/EID_674_Manager.ImportSystemConfiguration")
            .get("ImportBuffer").asText();
        // Only the requested types are enabled: fan and power supply attributes appear, processor
        // ones do not.
        assertTrue(filters.contains("<Attribute Name=\"FAN_1_3#Alert#RedfishEventing\">Enabled</Attribute>"), filters);
        assertTrue(filters.contains("PSUA_1_1#Alert"), filters);
        assertFalse(filters.contains("CPU_1_1"), filters);
        assertEquals(token, call(h -> node.deregisterOnEvents(h, types)));

        // Clearing answers an empty string, deletes the subscription member and leaves the
        // collection with no members.
        assertEquals("", call(node::clearNodeEventsDestinationAddress));
        assertNull(resource(SUBSCRIPTIONS + "/" + token));
        assertEquals(0, resource(SUBSCRIPTIONS).get("Members").size());
        assertEquals("", call(node::sendTestPlatformEvent));
    }

    @Test
    void listeningPortMustBeATcpPort() throws Exception
    {
        NodeMgmt node = identified();
        String config = System.getProperty("com.intel.dcm.configfile");
        File bad = File.createTempFile("user.config", ".xml");
        // The copy differs only in the port: 70000 is above 65535, the largest TCP port, so the
        // call must fail as unsupported.
        Files.writeString(bad.toPath(), Files.readString(new File(config).toPath()).replace(">8643<", ">70000<"));
        System.setProperty("com.intel.dcm.configfile", bad.getPath());
        try
        {
            assertInstanceOf(PluginUnsupportedOperationException.class, fails(h -> node.setNodeEventsDestinationAddress(h, HOST)));
        }
        finally
        {
            // Restored in finally because the property is process-wide and later tests read the
            // same config.
            System.setProperty("com.intel.dcm.configfile", config);
        }
    }

    @Test
    void platformEventIsParsedFromTheTrap() throws Exception
    {
        NodeMgmt node = identified();
        // The event's fields land in the result: the fan message id gives FAN_EVENT, Critical
        // gives CRITICAL, the agent comes from the trap header, and EventTimestamp becomes epoch
        // milliseconds.
        PlatformEventData event = node.parsePlatformEvent(trap(event("other")));
        assertEquals(NodeCapabilityType.FAN_EVENT, event.eventType);
        assertEquals(SeverityLevel.CRITICAL, event.severity);
        assertEquals("127.0.0.2", event.agent.getHostAddress());
        assertEquals("Fan 1 failed", event.message);
        assertEquals(1796120400000L, event.time.getTime());
        // A trap without the event variable yields null rather than an exception.
        assertNull(node.parsePlatformEvent(trap(null)));
    }

    @Test
    void dell14GTakesOnlyItsOwnSubscriptionsEvents() throws Exception
    {
        resource("/redfish/v1/Systems/1").put("Manufacturer", "Dell Inc.");
        resource("/redfish/v1/Managers/1").put("Model", "14G Monolithic");
        NodeMgmt node = identified();
        String token = (String) call(h -> node.setNodeEventsDestinationAddress(h, HOST));
        // Under this rule only events whose MemberId equals the node's own subscription id are
        // parsed, while the default device took the event with MemberId "other".
        assertNull(node.parsePlatformEvent(trap(event("other"))));
        assertNotNull(node.parsePlatformEvent(trap(event(token))));
    }

    private static String event(String memberId)
    {
        // A one-event payload in which only MemberId varies.
        return "{\"Events\":[{\"MessageId\":\"iDRAC.2.1.FAN0001\",\"Severity\":\"Critical\",\"Message\":\"Fan 1 failed\","
            + "\"EventTimestamp\":\"2026-12-01T10:20:00+0000\",\"MemberId\":\"" + memberId + "\"}]}";
    }

    /** An SNMP v1 trap from 127.0.0.2, carrying the event where one is given. */
    private static byte[] trap(String event) throws Exception
    {
        PDUv1 pdu = new PDUv1();
        pdu.setType(PDU.V1TRAP);
        pdu.setAgentAddress(new IpAddress("127.0.0.2"));
        // A first variable ahead of the event, so the event is the second binding when present.
        pdu.add(new VariableBinding(new OID("1.3.6.1.2.1.1.3.0"), new OctetString("uptime")));
        if (event != null)
        {
            pdu.add(new VariableBinding(new OID("1.3.6.1.6.3.1.1.4.1.0"), new OctetString(event)));
        }
        // Version 0 marks SNMP v1, matching the V1TRAP PDU type.
        Integer32 version = new Integer32(0);
        OctetString community = new OctetString("public");
        // Body length: version, community and PDU, each counted with its own tag and length bytes.
        int length = version.getBERLength() + community.getBERLength() + pdu.getBERLength();
        // The eight spare bytes hold the outer sequence header, whose size depends on the body
        // length.
        ByteBuffer buffer = ByteBuffer.allocate(length + 8);
        BEROutputStream out = new BEROutputStream(buffer);
        BER.encodeHeader(out, BER.SEQUENCE, length);
        version.encodeBER(out);
        community.encodeBER(out);
        pdu.encodeBER(out);
        // Only the bytes written are returned, dropping the unused slack.
        return Arrays.copyOf(buffer.array(), buffer.position());
    }
}
