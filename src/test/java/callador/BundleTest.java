/*
 * Checks the plugin bundle's life cycle and its top-level management object. A separately started
 * OSGi framework shows that starting the bundle registers the plugin service and loads the
 * identify rules, and that stopping the bundle removes the service. The fixture's shared
 * management object is then checked for its capabilities, its configuration properties and how it
 * creates nodes.
 */
package callador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

import standin.HostExample;

class BundleTest extends PluginFixture
{
    @Test
    void startRegistersServiceAndLoadsRulesStopUnregisters() throws Exception
    {
        // A framework of its own, so stopping the bundle here leaves the fixture's shared
        // framework running.
        Framework own = HostExample.startFramework(System.getProperty("bundle.jar"));
        // OSGi gives the system bundle id 0, so id 1 is the first bundle installed, the plugin.
        Bundle bundle = own.getBundleContext().getBundle(1);
        assertTrue(HostExample.pluginMgmt(own) != null);
        // Loading through the bundle shows the rules the started bundle holds; the accessor is not
        // public, hence setAccessible.
        Method rules = bundle.loadClass("callador.RedfishDiscoveryConfig").getDeclaredMethod("getIdentifyRules");
        rules.setAccessible(true);
        // The keys are compared as one string, so their order counts as well as their names.
        assertEquals("[14G iDRAC, XCC, RMM4 Lite, Intel OpenBMC, Redfish]", ((Map<?, ?>) rules.invoke(null)).keySet().toString());
        bundle.stop();
        // Once the bundle is stopped, the service lookup yields null.
        assertNull(HostExample.pluginMgmt(own));
        own.stop();
    }

    @Test
    void describesPluginAndCreatesNodes() throws Exception
    {
        assertTrue(mgmt.getPluginCapabilities().getCapabilities().contains(NodeCapabilityType.POWER));
        assertTrue(Arrays.stream(mgmt.getPluginProperties()).map(p -> p.name).anyMatch("HTTPS_ADDRESS"::equals));
        // get() throws if no HTTPS_PORT property is advertised; its first option carries the
        // default 443.
        PropertyEx portProperty = Arrays.stream(mgmt.getPluginProperties()).filter(p -> p.name.equals("HTTPS_PORT")).findFirst().get();
        assertEquals("443", portProperty.options[0].value);
        // Neither empty nor null properties produce an instance.
        assertNull(mgmt.getServerMgmtInstance(new Properties()));
        assertNull(mgmt.getNodeMgmtInstance(null));

        NodeMgmt node = node("password");
        Properties same = HostExample.nodeProperties("127.0.0.1", "" + port, "admin", "password");
        same.setProperty(EntityProperty.AUTHENTICATE_ENTITY.toString(), "false");
        same.setProperty(EntityProperty.REQUESTED_TIMEOUT.toString(), "15");
        // With these properties setNodeProperties returns false, and after only the password
        // changes it returns true.
        assertFalse(node.setNodeProperties(same));
        same.setProperty(EntityProperty.HTTP_BASIC_PASSWORD.toString(), "changed");
        assertTrue(node.setNodeProperties(same));
    }
}
