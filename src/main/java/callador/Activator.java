/*
 * Registers a PluginMgmt service with the OSGi framework when the bundle starts, then loads the
 * discovery configuration, and exits the JVM if that load throws. The registered management object
 * creates one CallaDorImpl per node from that node's properties. It also reports a fixed
 * capability set and a fixed property schema, and it returns no server management object. On stop,
 * CallaDorImpl.closeExecutor is called first, then the service registration is withdrawn. The
 * service is registered before the config is read, so it is already registered when a config
 * failure ends the process.
 */
package callador;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.ServerMgmt;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Option;
import com.intel.dcm.intf.plugin.helpers.OptionType;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

@SuppressWarnings("unused")
public class Activator implements BundleActivator
{

    /**
     * Handle saved by start so that stop can unregister the same service; stop relies on start
     * having set it.
     */
    private ServiceRegistration CallaDorReg;

    @Override
    public void start(BundleContext context) throws Exception
    {
        PluginLogger.info("Redfish plug-in launched...");
        // Registered under the PluginMgmt interface's class name, with null service properties.
        CallaDorReg = context.registerService(PluginMgmt.class.getName(),
                                                   new CallaDorMgmt(),
                                                   null);
        // Catches any exception from readConfig, including the CompletionException it uses to wrap
        // failures from the privileged read.
        try
        {
            // Fills the static property and rule maps in RedfishDiscoveryConfig that discovery
            // reads later; this runs only after the service is registered.
            RedfishDiscoveryConfig.readConfig();
        }
        catch (Exception e)
        {
            PluginLogger.error("Config file error found, startup abort");
            e.printStackTrace();
            // A config failure ends the whole JVM with status 1, not just this bundle.
            System.exit(1);
        }
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception
    {
        // The executor is closed while the service is still registered; unregistering comes last.
        CallaDorImpl.closeExecutor();
        CallaDorReg.unregister();
    }

    /**
     * Factory that the host calls through the registered service. Apart from the static capability
     * set and property schema, it holds no state.
     */
    private static class CallaDorMgmt implements PluginMgmt
    {
        /**
         * Filled once at class load by the static block. getPluginCapabilities returns this same
         * mutable object on every call, so anything added to it by one caller is seen by all
         * callers.
         */
        private static NodeCapabilities capabilities = new NodeCapabilities();

        static
        {
            capabilities.addCapability(NodeCapabilityType.POWER);
            capabilities.addCapability(NodeCapabilityType.INSTANT_POWER);
            capabilities.addCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
            capabilities.addCapability(NodeCapabilityType.THERMAL);
            capabilities.addCapability(NodeCapabilityType.MONITORING_HEALTH_CAPABILITY);
            capabilities.addCapability(NodeCapabilityType.MONITORING_INVENTORY_CAPABILITY);
            capabilities.addCapability(NodeCapabilityType.SEL_LOG_CAPABILITY);
        }

        @Override
        public NodeMgmt getNodeMgmtInstance(Properties nodeProperties)
            throws PluginIllegalArgumentException, PluginInitializationException
        {
            // Null properties produce a null NodeMgmt rather than an exception.
            if (nodeProperties == null)
            {
                return null;
            }
            // Each call builds a fresh CallaDorImpl, and its properties are set before it is
            // handed out.
            NodeMgmt redfishMgmt = new CallaDorImpl();
            redfishMgmt.setNodeProperties(nodeProperties);
            return redfishMgmt;
        }

        @Override
        public NodeCapabilities getPluginCapabilities()
        {
            return capabilities;
        }

        @Override
        public PropertyEx[] getPluginProperties()
        {
            return callaDorProperties;
        }

        @Override
        public ServerMgmt getServerMgmtInstance(Properties serverProperties)
            throws PluginIllegalArgumentException, PluginInitializationException
        {
            // Server management is not offered; this always returns null.
            return null;
        }

        /**
         * Describes each node property and its options to the host. The address is mandatory and
         * unique, the password is hidden and write-only, and the port defaults to "443". The
         * timeout default comes from CallaDorImpl.defaultTimeout.
         */
        private static PropertyEx[] callaDorProperties = new PropertyEx[] {
            new PropertyEx(EntityProperty.HTTPS_ADDRESS.toString(), new Option[] {
                new Option(OptionType.MANDATORY, "True"),
                new Option(OptionType.UNIQUE, "True") }),
            new PropertyEx(EntityProperty.HTTP_BASIC_USER.toString(), new Option[] {
                }),
            new PropertyEx(
                EntityProperty.HTTP_BASIC_PASSWORD.toString(),
                new Option[] {
                    new Option(OptionType.HIDDEN, "True"),
                    new Option(OptionType.ACCESS_MODE, "WRITE_ONLY") }),
            new PropertyEx(EntityProperty.HTTPS_PORT.toString(), new Option[] {
                new Option(OptionType.DEFAULT, "443"), }),
            new PropertyEx(EntityProperty.PLATFORM_ID.toString(), new Option[] {
                new Option(OptionType.ACCESS_MODE, "WRITE_ONCE"),
                new Option(OptionType.UNIQUE, "True") }),
            new PropertyEx(EntityProperty.DEVICE_TYPE.toString(),
                new Option[] {
                new Option(OptionType.ACCESS_MODE, "READ_ONLY"),
                new Option(OptionType.DEFAULT, "Server") }),
            new PropertyEx(EntityProperty.DEVICE_MODEL.toString(),
                			new Option[] {
                			new Option(OptionType.ACCESS_MODE, "READ_ONLY"),
                			new Option(OptionType.DEFAULT, "Redfish") }),
            new PropertyEx(EntityProperty.AUTHENTICATE_ENTITY.toString(),
                			new Option[] {
                			new Option(OptionType.DEFAULT, "False")
               			}),
            new PropertyEx(EntityProperty.REQUESTED_TIMEOUT.toString(),
                			new Option[] {
                				new Option(OptionType.DEFAULT, "" + CallaDorImpl.defaultTimeout)
            		}),
            new PropertyEx(EntityProperty.MIN_POWER_DRAW.toString(),
                			new Option[] {
                				new Option(OptionType.ACCESS_MODE, "READ_ONLY")
           			}),
            new PropertyEx(EntityProperty.MAX_POWER_DRAW.toString(),
                			new Option[] {
                				new Option(OptionType.ACCESS_MODE, "READ_ONLY")
            		}),
            new PropertyEx(EntityProperty.ASSET_TAG.toString(),
                			new Option[] {
                				new Option(OptionType.ACCESS_MODE, "READ_ONLY")
            		}),
            new PropertyEx(EntityProperty.MGMT_CONSOLE_URL.toString(),
                			new Option[] {
                				new Option(OptionType.ACCESS_MODE, "READ_ONLY")
            		}),
            new PropertyEx(EntityProperty.FIRMWARE_VERSION.toString(),
                			new Option[] {
                				new Option(OptionType.ACCESS_MODE, "READ_ONLY")
            		}),
            new PropertyEx(EntityProperty.BIOS_FIRMWARE_VERSION.toString(),
                			new Option[] {
                				new Option(OptionType.ACCESS_MODE, "READ_ONLY")
          			}),
            new PropertyEx(EntityProperty.ME_FIRMWARE_VERSION.toString(),
                			new Option[] {
                				new Option(OptionType.ACCESS_MODE, "READ_ONLY")
           			}),
            new PropertyEx(EntityProperty.SDR_FIRMWARE_VERSION.toString(),
                			new Option[] {
                				new Option(OptionType.ACCESS_MODE, "READ_ONLY")
           			}),
            new PropertyEx(EntityProperty.IDRAC_LOCATION.toString(),
                			new Option[] {
                				new Option(OptionType.ACCESS_MODE, "READ_ONLY")
         			}),
            new PropertyEx(EntityProperty.DEVICE_SIZE.toString(),
                			new Option[] {
                				new Option(OptionType.ACCESS_MODE, "READ_ONLY")
      			}),
            new PropertyEx(EntityProperty.MGMT_PROCESSOR_TYPE.toString(),
                			new Option[] {
                				new Option(OptionType.ACCESS_MODE, "READ_ONLY")
   			}),
            new PropertyEx(EntityProperty.BMC_GUID.toString(),
                			new Option[] {
                				new Option(OptionType.ACCESS_MODE, "READ_ONLY")
   			}),
            new PropertyEx(EntityProperty.TMM_LICENSE.toString(),
                			new Option[] {
                				new Option(OptionType.ACCESS_MODE, "READ_ONLY")
   			}),
            new PropertyEx(EntityProperty.DISTINGUISHED_NAME.toString(),
                			new Option[] {
                				new Option(OptionType.ACCESS_MODE, "READ_WRITE"),
                				new Option(OptionType.UNIQUE, "True")
  			}),
            new PropertyEx(EntityProperty.PRODUCT_NAME.toString(),
                			new Option[] {
                				new Option(OptionType.ACCESS_MODE, "READ_ONLY")
  			}),
        };
    }
}
