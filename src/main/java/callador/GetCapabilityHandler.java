package callador;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

/**
 * This class is used to decide a node's capabilities. It runs at most two steps: it reports the
 * base capabilities, or first asks the firmware provisioning tool and adds FIRMWARE_PROVISIONING
 * when the answer is true.
 */
public class GetCapabilityHandler implements NodeCommEventHandler
{
    private CallaDorImpl node;
    /**
     * Starts at the first check; handleEvent moves it forward when the tool query is sent.
     */
    private PHASE phase = PHASE.CHECK_REDFISH_MOUNTISO;
    /**
     * This is the caller's object, not a copy, so FIRMWARE_PROVISIONING is added to the caller's
     * set.
     */
    private final NodeCapabilities mergedNodeCapabilities;
    private NodeCommEventHandler externalCallback;
    private String processorType;

    enum PHASE
    {
        CHECK_REDFISH_MOUNTISO,
        CHECK_SDPTOOL_CAPABILITY
    }

    public GetCapabilityHandler(CallaDorImpl node,
                                String processorType,
                                NodeCapabilities baseCapabilities,
                                NodeCommEventHandler externalCallback)
    {
        this.mergedNodeCapabilities = baseCapabilities;
        this.node = node;
        this.processorType = processorType;
        this.externalCallback = externalCallback;
    }

    @Override
    public int handleEvent(Object unknown, Throwable e)
    {

        // Any error in either phase ends the sequence and is passed on without capabilities.
        if (e != null)
        {
            PluginLogger.warn("Error in getting node capabilities: " + e.getMessage());
            externalCallback.handleEvent(null, e);
            return 0;
        }
        switch (phase)
        {
            case CHECK_REDFISH_MOUNTISO:

                // The query runs only when the firmware provisioning config loaded and the
                // processor type is exactly "RMM4 Lite" or "Intel OpenBMC". The comparison is
                // case-sensitive.
                if ((CallaDorImpl.fwConfig != null) && (processorType != null) && ((processorType.equals("RMM4 Lite"))
                                                                      || (processorType.equals("Intel OpenBMC"))))
                {
                    // FIRMWARE_PROVISIONING is checked on RMM4 Lite and Intel OpenBMC only.
                    phase = PHASE.CHECK_SDPTOOL_CAPABILITY;

                    // get BMC capabilities from SDPTool
                    CallaDorImpl.fwConfig.executeIsSupportUpdates(node.address, node.user,
                            node.password, node.nodeSysInfo, this);
                    // The phase is set before the async call, so the reply is handled as
                    // CHECK_SDPTOOL_CAPABILITY. The external callback fires later, from that
                    // reply.
                    break;
                }
                externalCallback.handleEvent(mergedNodeCapabilities, null);
                break;

            // Only a Boolean true adds the capability. Any other reply still reports the base set
            // with no error.
            case CHECK_SDPTOOL_CAPABILITY:

                /* if no e, means unknown is true or false based on if firmware provisioning is supported. */
                if ((e == null) && (unknown instanceof Boolean)
                    && ((Boolean) unknown))
                {
                    mergedNodeCapabilities.addCapability(NodeCapabilityType.FIRMWARE_PROVISIONING);
                }
                externalCallback.handleEvent(mergedNodeCapabilities, null);
                break;

            default:
                break;
        }
        return 0;
    }

}
