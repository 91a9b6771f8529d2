/*
 * Exercises connection and discovery against the device: connecting, failed authentication, the
 * discovery handler's single completion, how system info follows the identify rules, and how the
 * capability set follows the device. Tests edit the device's resource tree before connecting. The
 * next discovery then sees a manufacturer, a manager model or a set of links that selects a
 * different rule or drops a capability.
 */
package callador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.Vendor;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginAuthenticationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import ni.redfishlib.RedfishConfigBlock;
import ni.redfishlib.RedfishContext;

import org.junit.jupiter.api.Test;

class DiscoveryTest extends PluginFixture
{
    @Test
    void connectsAndDisconnects() throws Exception
    {
        NodeMgmt node = node("password");
        // connect answers true through the handler and disconnect answers null.
        assertEquals(true, call(node::connect));
        assertNull(call(node::disconnect));
    }

    @Test
    void discoveryCompletesOnceOnTheLastReply() throws Exception
    {
        // A context whose replies come before the next request is sent.
        RedfishContext context = new RedfishContext()
        {
            // Each request is answered synchronously here, so every reply reaches the handler
            // before it issues its next request; the test checks that completion still happens
            // exactly once.
            @Override
            public void getCustomizedData(NodeCommEventHandler h, RedfishConfigBlock block)
            {
                h.handleEvent(List.of(new ObjectMapper().createObjectNode().put("assetTag", "A")), null);
            }
        };
        // The three collections discovery reads under the service root.
        for (String key : List.of("Systems", "Chassis", "Managers"))
        {
            context.getUriUnderRoot().put(key, "/redfish/v1/" + key);
        }
        // Loads the identify rules before the handler runs.
        RedfishDiscoveryConfig.readConfig();
        List<Object> answers = new ArrayList<>();
        // The callback records each completion, and exactly one true is expected.
        new RedfishDiscoveryHandler((r, e) -> {
            answers.add(r);
            return 0;
        }, context, new HashMap<>()).handleEvent(true, null);
        assertEquals(List.of(true), answers);
    }

    @Test
    void wrongPasswordIsAnAuthenticationFailure() throws Exception
    {
        // The device accepts only "password", so connect fails with an authentication exception
        // rather than answering false.
        assertInstanceOf(PluginAuthenticationException.class, fails(node("wrong")::connect));
    }

    @Test
    void systemInfoFollowsTheFirstMatchingRule() throws Exception
    {
        NodeMgmt node = node("password");
        call(node::connect);
        NodeSysInfo info = sysInfo(node);
        // deviceModel carries a prefix in front of the bare model, which productName holds on its
        // own.
        assertEquals("Redfish Contoso - CX-2000", info.deviceModel);
        assertEquals(Vendor.CONTOSO, info.vendor);
        assertEquals("2.10.45", info.nodeFirmwareVer);
        assertEquals("ASSET-42", info.assetTag);
        assertEquals("38947555-7742-3448-3784-823347823834", info.systemGuid);
        assertEquals("DC1/R101/A/RK7/12", info.idracLocation);
        // The console URL is the device address and port over HTTPS; mngFirmwareType stays null
        // under this rule.
        assertEquals("https://127.0.0.1:" + port, info.mngConsoleURL);
        assertNull(info.mngFirmwareType);
        // Read again without a new discovery, the model is the same.
        info = sysInfo(node);
        assertEquals("Redfish Contoso - CX-2000", info.deviceModel);
        assertEquals("CX-2000", info.productName);

        // Changing the manufacturer and manager model and then connecting again reruns discovery.
        // A different rule then matches, which sets the management firmware type and a type
        // derived from the manager model.
        resource("/redfish/v1/Systems/1").put("Manufacturer", "Dell Inc.");
        resource("/redfish/v1/Managers/1").put("Model", "14G Monolithic");
        call(node::connect);
        info = sysInfo(node);
        assertEquals("14G iDRAC", info.mngFirmwareType);
        assertEquals("IDRAC9_Monolithic", info.iDracType);
    }

    @Test
    void unidentifiedDeviceFails() throws Exception
    {
        // An empty manufacturer matches no rule; connect still succeeds, but reading system info
        // fails.
        resource("/redfish/v1/Systems/1").put("Manufacturer", "");
        NodeMgmt node = node("password");
        call(node::connect);
        assertInstanceOf(PluginOperationFailedException.class, fails(node::getNodeSysInfo));
    }

    @Test
    void capabilitiesFollowTheDevice() throws Exception
    {
        Set<NodeCapabilityType> caps = capabilities(identified());
        assertTrue(caps.containsAll(Set.of(NodeCapabilityType.POWER, NodeCapabilityType.THERMAL,
            NodeCapabilityType.CONTROL_POWER_LIMIT, NodeCapabilityType.CPU_POWER, NodeCapabilityType.SEL_LOG_CAPABILITY,
            NodeCapabilityType.REDFISH_MOUNT_ISO, NodeCapabilityType.POWER_ON)));
        // This device gets no firmware provisioning; ProvisioningTest shows a rule that adds it.
        assertFalse(caps.contains(NodeCapabilityType.FIRMWARE_PROVISIONING));

        // Without the chassis' Thermal link, a freshly identified node lacks THERMAL, so that
        // capability depends on the resources and not only on the rule.
        resource("/redfish/v1/Chassis/1").remove("Thermal");
        assertFalse(capabilities(identified()).contains(NodeCapabilityType.THERMAL));
    }

    @Test
    void lenovoXccWithoutTier3GetsNoLicensedCapabilities() throws Exception
    {
        resource("/redfish/v1/Systems/1").put("Manufacturer", "Lenovo");
        resource("/redfish/v1/Managers/1").put("Model", "XCC");
        NodeMgmt node = identified();
        // This device reports no license, so hasTMMLicense is false and the four power-related
        // capabilities below are withheld while POWER stays.
        assertFalse(sysInfo(node).hasTMMLicense);
        Set<NodeCapabilityType> caps = capabilities(node);
        assertTrue(caps.contains(NodeCapabilityType.POWER));
        for (NodeCapabilityType licensed : new NodeCapabilityType[] {NodeCapabilityType.CONTROL_POWER_LIMIT,
            NodeCapabilityType.CPU_POWER, NodeCapabilityType.MEM_POWER, NodeCapabilityType.DYNAMIC_CUPS_DATA})
        {
            // The capability's name is the failure message, showing which one leaked through.
            assertFalse(caps.contains(licensed), licensed.name());
        }
    }

    /**
     * Unwraps the capability set delivered to the handler; ProvisioningTest reuses it.
     */
    static Set<NodeCapabilityType> capabilities(NodeMgmt node) throws Exception
    {
        return ((NodeCapabilities) call(node::getNodeCapabilities)).getCapabilities();
    }
}
