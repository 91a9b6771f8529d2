/*
 * Stand-in for the host, doing its part and no more: starts an embedded Felix framework, installs and starts
 * the plug-in bundle, takes PluginMgmt from the registry, gets a node and runs connect, getNodeSysInfo and
 * getNodeCapabilities on it. Usage: HostExample ADDRESS PORT USER PASSWORD
 */
package standin;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeExtendCommEventHandler;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

public class HostExample {
    public interface Job {
        void run(NodeExtendCommEventHandler h) throws Exception;
    }

    /** Starts a framework with the bundle jar installed and started. */
    public static Framework startFramework(String bundleJar) throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // The host exports the packages that the bundle imports.
        String imports = new JarFile(bundleJar).getManifest().getMainAttributes().getValue(Constants.IMPORT_PACKAGE);
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, imports.replace("org.osgi.framework,", ""));
        Framework framework = new FrameworkFactory().newFramework(config);
        framework.start();
        Bundle bundle = framework.getBundleContext().installBundle(new File(bundleJar).toURI().toString());
        bundle.start();
        return framework;
    }

    public static PluginMgmt pluginMgmt(Framework framework) {
        var ctx = framework.getBundleContext();
        var ref = ctx.getServiceReference(PluginMgmt.class);
        return ref == null ? null : ctx.getService(ref);
    }

    public static Properties nodeProperties(String address, String port, String user, String password) {
        Properties p = new Properties();
        p.setProperty(EntityProperty.HTTPS_ADDRESS.toString(), address);
        p.setProperty(EntityProperty.HTTPS_PORT.toString(), port);
        p.setProperty(EntityProperty.HTTP_BASIC_USER.toString(), user);
        p.setProperty(EntityProperty.HTTP_BASIC_PASSWORD.toString(), password);
        return p;
    }

    /** Runs a job and waits for its answer; an error answer is thrown. */
    public static Object call(int id, Job job) throws Exception {
        CompletableFuture<Object> answer = new CompletableFuture<>();
        job.run(new NodeExtendCommEventHandler() {
            public int getId() {
                return id;
            }

            public int handleEvent(Object result, Throwable e) {
                if (e != null) {
                    answer.completeExceptionally(e);
                } else {
                    answer.complete(result);
                }
                return 0;
            }
        });
        try {
            return answer.get(60, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    public static void main(String[] args) throws Exception {
        Framework framework = startFramework(System.getProperty("bundle.jar", "target/callador-1.0.0.jar"));
        try {
            NodeMgmt node = pluginMgmt(framework).getNodeMgmtInstance(nodeProperties(args[0], args[1], args[2], args[3]));
            System.out.println("connect: " + answer(() -> call(0, node::connect)));
            System.out.println("getNodeSysInfo: " + answer(() -> call(0, node::getNodeSysInfo)));
            System.out.println("getNodeCapabilities: " + answer(() -> call(0, node::getNodeCapabilities)));
        } finally {
            framework.getBundleContext().getBundle(1).stop();
            framework.stop();
        }
    }

    private static Object answer(java.util.concurrent.Callable<Object> c) {
        try {
            return c.call();
        } catch (Exception e) {
            return "error " + e;
        }
    }
}
