/*
 * Tests the provisioning side of a node: firmware inventory, a simple update tracked as a task,
 * virtual media over Redfish, and boot source override. It also covers the external deployment
 * tool's tasks, cancelling a queued tool task, the latest firmware lookup and what the tool needs
 * from the host install. A tool task answers with a message that names the command, the target
 * address and user, and the task's arguments, or with a failure message when a path is missing.
 * One test starts a framework of its own under a changed config and restores the process-wide
 * property afterwards.
 */
package callador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.dcm.api.constants.ProvisionResultCode;
import com.intel.dcm.api.helpers.BootOptions;
import com.intel.dcm.api.helpers.EntityProvisioningResult;
import com.intel.dcm.intf.plugin.NodeControl;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.ProvisioningMgmt;
import com.intel.dcm.intf.plugin.helpers.FirmwareSimpleUpdateTrackingIntf;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeExtendCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SDPToolResult;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.osgi.framework.launch.Framework;

import standin.HostExample;

class ProvisioningTest extends PluginFixture
{
    @Test
    void firmwareInventoryAndSimpleUpdate() throws Exception
    {
        ProvisioningMgmt node = (ProvisioningMgmt) identified();
        String inventory = call(node::getFirmwareInventoryList).toString();
        assertTrue(inventory.contains("{\"Name\":\"BMC Firmware\",\"Version\":\"2.10.45\",\"Updateable\":true}"), inventory);
        // Three transfer protocols are offered for updates.
        assertEquals(List.of("HTTP", "HTTPS", "TFTP"), call(node::getFirmwareUpdateParameters));

        // A one-element array lets the anonymous tracking object keep the task URI handed back by
        // the plugin.
        String[] task = new String[1];
        FirmwareSimpleUpdateTrackingIntf tracking = new FirmwareSimpleUpdateTrackingIntf()
        {
            public String getImageURI()
            {
                return "https://localhost/images/bmc-2.12.0.bin";
            }

            public String getTaskURI()
            {
                return task[0];
            }

            public void setTaskURI(String taskURI)
            {
                task[0] = taskURI;
            }
        };
        // The plugin posts the image URI, stores the new task's URI through setTaskURI and also
        // answers with it.
        Object posted = call(h -> node.postFirmwareSimpleUpdate(h, tracking));
        assertEquals("/redfish/v1/TaskService/Tasks/1", task[0]);
        assertEquals(task[0], posted);
        // The task is read through the same tracking object, so this depends on the stored URI.
        JsonNode state = (JsonNode) call(h -> node.getFirmwareUpdateTask(h, tracking));
        assertEquals("Completed", state.get("TaskState").asText());
        assertEquals(100, state.get("PercentComplete").asInt());
        // The task message names the image, showing that the URI from getImageURI reached the
        // device.
        assertEquals("Updated from https://localhost/images/bmc-2.12.0.bin", resource(task[0]).at("/Messages/0/Message").asText());
    }

    @Test
    void virtualMediaOverRedfish() throws Exception
    {
        ProvisioningMgmt node = (ProvisioningMgmt) identified();
        // Powered off first, so the mount's power step shows.
        resource("/redfish/v1/Systems/1").put("PowerState", "Off");
        // With the flag set, the system ends up On after the mount.
        assertEquals(true, call(h -> node.redfishMountISO(h, "https://localhost/os.iso", true)));
        JsonNode cd = resource("/redfish/v1/Managers/1/VirtualMedia/CD");
        assertEquals("https://localhost/os.iso", cd.get("Image").asText());
        assertTrue(cd.get("Inserted").asBoolean());
        assertEquals("On", resource("/redfish/v1/Systems/1").get("PowerState").asText());
        // cd is the live device node, so the unmount shows in it without fetching again.
        assertEquals(true, call(node::redfishUnmountISO));
        assertFalse(cd.get("Inserted").asBoolean());
    }

    @Test
    void bootOverrideThenToolReset() throws Exception
    {
        NodeControl node = (NodeControl) identified();
        EntityProvisioningResult result = (EntityProvisioningResult) call(h -> node.overrideBootSource(h, "Pxe", "Once", false));
        assertTrue(result.isResult());
        assertEquals("Boot mode: Once target: Pxe", result.getResultMsg());
        assertEquals("Pxe", resource("/redfish/v1/Systems/1").at("/Boot/BootSourceOverrideTarget").asText());

        result = (EntityProvisioningResult) call(h -> node.overrideBootSource(h, "Hdd", "Continuous", true));
        assertTrue(result.isResult());
        // With reset requested, the tool's powerreset result is appended after a semicolon and
        // newline.
        assertEquals("Boot mode: Continuous target: Hdd;\npowerreset on 127.0.0.1 as admin", result.getResultMsg());

        // setBootTarget answers the override settings it applied.
        BootOptions options = (BootOptions) call(h -> node.setBootTarget(h, "Disabled", "None", false));
        assertEquals("Disabled", options.bootSourceOverrideEnabled);
        assertEquals("None", options.bootSourceOverrideTarget);
    }

    @Test
    void deploymentToolRunsEachTask() throws Exception
    {
        NodeMgmt node = identified();
        ProvisioningMgmt tool = (ProvisioningMgmt) node;
        // A real directory and an empty ISO file, because tasks check that paths exist; "missing"
        // is never created.
        File images = Files.createTempDirectory("images").toFile();
        File iso = new File(images, "os.iso");
        iso.createNewFile();
        String missing = new File(images, "missing").getPath();

        // With its first flag false this runs update, and with it true (next line) supupdate; the
        // last flag adds reset or noreset.
        assertTool(true, "update on 127.0.0.1 as admin: " + images + " reset", h -> tool.provisionFirmware(h, false, images.getPath(), true));
        // A missing path gives result false and a message naming the path.
        assertTool(false, "supupdate failed: " + missing + " does not exist", h -> tool.provisionFirmware(h, true, missing, false));
        // Only the option key and value appear; the display name "Boot Mode" does not.
        assertTool(true, "setbiosoption on 127.0.0.1 as admin: BootMode Uefi", h -> tool.setBiosOption(h, "Boot Mode", "BootMode", "Uefi"));
        assertTool(true, "getini on 127.0.0.1 as admin: " + iso, h -> tool.getIni(h, iso.getPath()));
        assertTool(false, "deploybiosconfig failed: " + missing + " does not exist", h -> tool.deployBiosConfig(h, missing, false));
        assertTool(true, "mountiso on 127.0.0.1 as admin: " + iso + " noreset", h -> tool.mountISO(h, iso.getPath(), false));
        assertTool(true, "unmountiso on 127.0.0.1 as admin: " + iso + " reset", h -> tool.unmountISO(h, iso.getPath(), true));
        // getNodeSysInfoBottomHalf also runs through the tool.
        assertTool(true, "getsysinfo on 127.0.0.1 as admin", node::getNodeSysInfoBottomHalf);
    }

    private static void assertTool(boolean ok, String message, HostExample.Job job) throws Exception
    {
        // Tool tasks answer with an SDPToolResult carrying the message and a success flag.
        SDPToolResult result = (SDPToolResult) call(job);
        assertEquals(message, result.resultMsg);
        assertEquals(ok, result.result);
    }

    @Test
    void biosDefaultsAndACancelledTask() throws Exception
    {
        ProvisioningMgmt node = (ProvisioningMgmt) identified();
        // hold keeps the first task's callback blocked, and first receives that task's result once
        // it is released.
        CountDownLatch hold = new CountDownLatch(1);
        CompletableFuture<Object> first = new CompletableFuture<>();
        // The first task holds the tool's queue until released.
        node.loadBiosDefaultSettings(new NodeExtendCommEventHandler()
        {
            public int getId()
            {
                // Id 1, distinct from the id 7 cancelled below.
                return 1;
            }

            public int handleEvent(Object result, Throwable e)
            {
                try
                {
                    hold.await();
                }
                catch (InterruptedException ex)
                {
                }
                first.complete(result);
                return 0;
            }
        });
        // The second task queues behind the blocked first one under id 7 and is cancelled while
        // still waiting; its result arrives before hold is released.
        EntityProvisioningResult cancelled = (EntityProvisioningResult) HostExample.call(7, h -> {
            node.loadBiosDefaultSettings(h);
            node.cancelProvisioningTaskInQueue(7);
        });
        // Releasing the first callback lets the queue move on.
        hold.countDown();
        assertFalse(cancelled.isResult());
        assertEquals(ProvisionResultCode.TASK_OPERATION_FAILURE, cancelled.getResultCode());
        assertEquals("task cancelled", cancelled.getResultMsg());

        // The first task still completes normally; 30 s bounds the wait.
        EntityProvisioningResult done = (EntityProvisioningResult) first.get(30, TimeUnit.SECONDS);
        assertTrue(done.isResult());
        assertEquals(ProvisionResultCode.NONE, done.getResultCode());
        assertEquals("loadbiosdefaults on 127.0.0.1 as admin", done.getResultMsg());
    }

    @Test
    void latestFirmwareVersionNeedsTheDeviceModel() throws Exception
    {
        NodeMgmt node = node("password");
        call(node::connect);
        ProvisioningMgmt tool = (ProvisioningMgmt) node;
        // Before system info is read, the device model is unknown and the lookup is unsupported.
        assertThrows(PluginUnsupportedOperationException.class, () -> call(tool::getLatestFirmwareVersion));
        sysInfo(node);
        // Once system info is read, the latest version for this model is 2.12.0.
        assertEquals("2.12.0", call(tool::getLatestFirmwareVersion));
    }

    @Test
    void toolTasksFailWithoutTheProvisioningConfig() throws Exception
    {
        // A host install without conf/FirmwareProvisioningConfig.xml.
        File root = Files.createTempDirectory("host").toFile();
        // Only the discovery rules are copied into the temp install, so the provisioning config is
        // absent.
        File rules = new File(root, "bin/plugins/redfishConfig");
        rules.mkdirs();
        Files.copy(new File("bin/plugins/redfishConfig/DISCOVERY.json").toPath(), new File(rules, "DISCOVERY.json").toPath());
        String configFile = System.getProperty("com.intel.dcm.configfile");
        // Points the config at the temp install, where no config file exists.
        System.setProperty("com.intel.dcm.configfile", new File(root, "conf/user.config.xml").getPath());
        // A framework of its own, so the bundle starts against the temp install.
        Framework own = HostExample.startFramework(System.getProperty("bundle.jar"));
        try
        {
            ProvisioningMgmt node = (ProvisioningMgmt) HostExample.pluginMgmt(own)
                .getNodeMgmtInstance(HostExample.nodeProperties("127.0.0.1", "" + port, "admin", "password"));
            // Without the provisioning config the tool task fails with an operation failure.
            assertInstanceOf(PluginOperationFailedException.class, fails(h -> node.getIni(h, "bios.ini")));
        }
        finally
        {
            // Restoring the property and stopping this framework keeps later tests on the shared
            // setup.
            System.setProperty("com.intel.dcm.configfile", configFile);
            own.stop();
        }
    }

    @Test
    void toolDecidesFirmwareProvisioningOnRmm4Lite() throws Exception
    {
        resource("/redfish/v1/Systems/1").put("Manufacturer", "Intel Corporation");
        resource("/redfish/v1/Managers/1").put("Model", "RMM4 Lite");
        // With this manufacturer and manager model, the matched rule adds firmware provisioning,
        // which the default device lacks.
        assertTrue(DiscoveryTest.capabilities(identified()).contains(NodeCapabilityType.FIRMWARE_PROVISIONING));
    }
}
