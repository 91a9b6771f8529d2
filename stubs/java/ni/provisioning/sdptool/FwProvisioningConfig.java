/* Replacement for the host's provisioning library: runs the deployment tool, one task at a time in a queue. */
package ni.provisioning.sdptool;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeExtendCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.SDPToolResult;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FwProvisioningConfig {
    private final Properties config;
    private final File folder;
    private final ThreadPoolExecutor queue = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
        Thread t = new Thread(r, "sdptool");
        t.setDaemon(true);
        return t;
    });

    FwProvisioningConfig(Properties config, File folder) {
        this.config = config;
        this.folder = folder;
    }

    private class Task implements Runnable {
        final int entityId;
        final NodeCommEventHandler handler;
        final List<String> command = new ArrayList<>();
        final boolean answerBoolean;

        Task(NodeCommEventHandler handler, boolean answerBoolean, String address, String user, String password, String... args) {
            this.entityId = handler instanceof NodeExtendCommEventHandler ? ((NodeExtendCommEventHandler) handler).getId() : -1;
            this.handler = handler;
            this.answerBoolean = answerBoolean;
            command.addAll(Arrays.asList(config.getProperty("command").trim().split("\\s+")));
            command.addAll(Arrays.asList(address, user, password));
            command.addAll(Arrays.asList(args));
        }

        public void run() {
            SDPToolResult ret = new SDPToolResult();
            try {
                Process p = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
                ret.resultMsg = new String(p.getInputStream().readAllBytes()).trim();
                ret.result = p.waitFor() == 0;
            } catch (Exception e) {
                handler.handleEvent(null, e);
                return;
            }
            handler.handleEvent(answerBoolean ? (Object) ret.result : ret, null);
        }
    }

    private void submit(NodeCommEventHandler h, String address, String user, String password, String... args) {
        queue.execute(new Task(h, false, address, user, password, args));
    }

    private static String reset(boolean autoResetSvr) {
        return autoResetSvr ? "reset" : "noreset";
    }

    public void executeIsSupportUpdates(String address, String user, String password, NodeSysInfo info, NodeCommEventHandler h) {
        queue.execute(new Task(h, true, address, user, password, "issupportupdates"));
    }

    public void executeGetSystInfo(String address, String user, String password, NodeCommEventHandler h) {
        submit(h, address, user, password, "getsysinfo");
    }

    public void executeUpdate(String address, String user, String password, String imageFolder, boolean autoResetSvr, NodeCommEventHandler h) {
        submit(h, address, user, password, "update", imageFolder, reset(autoResetSvr));
    }

    public void executeSupUpdate(String address, String user, String password, String imageFolder, boolean autoResetSvr, NodeCommEventHandler h) {
        submit(h, address, user, password, "supupdate", imageFolder, reset(autoResetSvr));
    }

    public void executeSetBiosOption(String address, String user, String password, String option, String value, boolean redfish, NodeCommEventHandler h) {
        submit(h, address, user, password, "setbiosoption", option, value);
    }

    public void executeGetIni(String address, String user, String password, String iniFilePath, boolean redfish, NodeCommEventHandler h) {
        submit(h, address, user, password, "getini", iniFilePath);
    }

    public void executeDeployBiosConfig(String address, String user, String password, String iniFilePath, boolean redfish, boolean autoResetSvr, NodeCommEventHandler h) {
        submit(h, address, user, password, "deploybiosconfig", iniFilePath, reset(autoResetSvr));
    }

    public void executeMountISO(String address, String user, String password, String isoPath, boolean autoResetSvr, NodeCommEventHandler h) {
        submit(h, address, user, password, "mountiso", isoPath, reset(autoResetSvr));
    }

    public void executeUnmountISO(String address, String user, String password, String isoPath, boolean autoResetSvr, NodeCommEventHandler h) {
        submit(h, address, user, password, "unmountiso", isoPath, reset(autoResetSvr));
    }

    public void loadBiosDefaultSettings(String address, String user, String password, NodeCommEventHandler h) {
        submit(h, address, user, password, "loadbiosdefaults");
    }

    public void executePowerReset(String address, String user, String password, NodeCommEventHandler h) {
        submit(h, address, user, password, "powerreset");
    }

    /** The latest firmware version configured for the device model. */
    public void executeGetLatestFirmwareVersion(String model, NodeCommEventHandler h) {
        String version = config.getProperty("latestVersion." + model);
        if (version == null) {
            h.handleEvent(null, new IllegalArgumentException("no firmware version configured for " + model));
        } else {
            h.handleEvent(version, null);
        }
    }

    /** Drops the queued tasks of the entity; each one's handler is told it was cancelled. */
    public void cancelProvisioningTaskInQueue(int entityId) {
        for (Runnable r : queue.getQueue().toArray(new Runnable[0])) {
            if (((Task) r).entityId == entityId && queue.remove(r)) {
                ((Task) r).handler.handleEvent(null, new CancellationException("task cancelled"));
            }
        }
    }
}
