/*
 * Shared base for the plugin tests: one OSGi framework with the plugin bundle for the whole run,
 * and a new Redfish device on a free port for each test, so tests may edit the device's resources
 * freely. Helpers build nodes that point at that device and run plugin calls through the host,
 * returning either the answer or the thrown failure.
 */
package callador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.osgi.framework.launch.Framework;

import standin.HostExample;
import standin.RedfishDevice;

/**
 * Starts the bundle once, as the host does, and a fresh device stand-in for each test.
 */
abstract class PluginFixture
{
    static Framework framework;
    static PluginMgmt mgmt;
    RedfishDevice device;
    int port;

    @BeforeAll
    static void startHost() throws Exception
    {
        // BeforeAll runs once per test class, but the static fields persist, so only the first
        // class starts the framework and later classes reuse it.
        if (framework == null)
        {
            framework = HostExample.startFramework(System.getProperty("bundle.jar"));
            mgmt = HostExample.pluginMgmt(framework);
        }
    }

    @BeforeEach
    void startDevice() throws Exception
    {
        device = new RedfishDevice("admin", "password");
        // Port 0 asks for any free port; the bound port is returned and used in node properties.
        port = device.start(0);
    }

    @AfterEach
    void stopDevice()
    {
        device.stop();
    }

    ObjectNode resource(String uri)
    {
        // Returns the device's live node, so edits show up in its next reply; EventsTest expects
        // null once a URI is deleted.
        return (ObjectNode) device.tree.get(uri);
    }

    NodeMgmt node(String password) throws Exception
    {
        return mgmt.getNodeMgmtInstance(HostExample.nodeProperties("127.0.0.1", "" + port, "admin", password));
    }

    /** A node connected to the device, with its system info read. */
    NodeMgmt identified() throws Exception
    {
        NodeMgmt node = node("password");
        assertEquals(true, call(node::connect));
        // System info is read here because later calls, such as getLatestFirmwareVersion, need it.
        call(node::getNodeSysInfo);
        return node;
    }

    NodeSysInfo sysInfo(NodeMgmt node) throws Exception
    {
        return (NodeSysInfo) call(node::getNodeSysInfo);
    }

    static Object call(HostExample.Job job) throws Exception
    {
        // Handler id 0; ProvisioningTest's cancellation uses its own id.
        return HostExample.call(0, job);
    }

    static Throwable fails(HostExample.Job job)
    {
        // Any throwable counts here; callers check its type.
        return assertThrows(Throwable.class, () -> call(job));
    }
}
