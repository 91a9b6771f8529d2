/*
 * Enables alert-based Redfish eventing on a node for the hardware components that match the
 * requested capability types, then reports the outcome to the caller's handler. start() builds an
 * XML system-configuration payload inside a JSON body and POSTs it to an action under the node's
 * manager URI, with this object as the response handler. handleEvent() then forwards either the
 * error or the node's recyclingToken. The token is read from the shared node object, and
 * RedfishSetNodeEventsDestinationHandler sets it when a subscription succeeds.
 */
package callador;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

import java.util.ArrayList;

public class RedfishRegisterEventHandler implements NodeCommEventHandler {
    CallaDorImpl node;
    NodeCommEventHandler callback;
    NodeCapabilityType[] eventTypes;

    private static final String enableEventURL = "/Actions/Oem/EID_674_Manager"
            + ".ImportSystemConfiguration";
    /**
     * The %s receives the concatenated Attribute elements; inner quotes are escaped twice because
     * the XML sits inside a JSON string.
     */
    private static final String enablePayload = "{\"ImportBuffer\":\"<SystemConfiguration>"
            + "<Component FQDD=\\\"EventFilters.SystemHealth.1\\\">%s</Component>"
            + "</SystemConfiguration>\",\"ShareParameters\": {\"Target\":\"ALL\"}}";

    /**
     * Component names per event type; each name becomes one enabled alert attribute.
     */
    private final String[] cpuComponents = new String[] {"CPU_1_1", "CPU_1_2", "CPU_1_3"};
    private final String[] fanComponents = new String[] {"FAN_1_1", "FAN_1_2", "FAN_1_3"};
    private final String[] psuComponents = new String[] {"PSU_1_1", "PSU_1_2", "PSU_1_3", "PSUA_1_1"};
    private final String[] powerComponents = new String[] {"PWR_1_1", "PWR_1_2", "PWR_1_3"};

    /**
     * Appends one Attribute per component for each mapped event type, and types with no mapping
     * add nothing. For example, {FAN_EVENT, PROCESSOR_THERMAL_TRIP} yields 3 + 3 = 6 attributes.
     * An empty array yields an empty Component element. A null array throws, and start() reports
     * that to the callback.
     */
    private String generateEnableEventPayload() {
        String[] c;
        StringBuilder payload = new StringBuilder();

        // loop to create the enable event portion of payload
        for (int i = 0; i < eventTypes.length; i++) {
            // Reset on each pass so an unmapped type does not reuse the previous type's list.
            c = null;
            switch (eventTypes[i]) {
                case FAN_EVENT:
                    c = fanComponents;
                    break;
                case POWER_SUPPLY_EVENT:
                    c = psuComponents;
                    break;
                case POWER_UNIT_EVENT:
                    c = powerComponents;
                    break;
                case PROCESSOR_THERMAL_TRIP:
                    c = cpuComponents;
                    break;
                default:
                    break;
            }

            if (c != null) {
                for (int j = 0; j < c.length; j++) {
                    payload.append(String.format("<Attribute Name=\\\"%s#Alert#RedfishEventing\\\">"
                            + "Enabled</Attribute>", c[j]));
                }
            }
        }

        // add event enable portion to payload
        return String.format(enablePayload, payload.toString());
    }

    /**
     * Fields are assigned before the null check, and only callback is validated.
     */
    public RedfishRegisterEventHandler(CallaDorImpl node, NodeCapabilityType[] eventTypes,
            NodeCommEventHandler callback) throws Exception {
        this.node = node;
        this.callback = callback;
        this.eventTypes = eventTypes;

        if (callback == null) {
            throw new PluginIllegalArgumentException();
        }
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        if (e != null) {
            PluginLogger.error(node.getNodeAddress() + "register event failed with exception:" + e.getMessage());
            callback.handleEvent(null, e);
            return 0;
        }

        // The response body is ignored; the caller receives the token already stored on the node.
        callback.handleEvent(node.recyclingToken, null);
        return 0;
    }

    public void start() {
        try {
            // An empty key list is passed, so no fields are requested from the response.
            node.redfishInstance.sendRequest(this, "POST", node.redfishInstance.getManagerURI() + enableEventURL,
                    generateEnableEventPayload(), new ArrayList<String>());
        } catch (Exception e) {
            PluginLogger.error(node.getNodeAddress() + "register event failed with exception:" + e.getMessage());
            callback.handleEvent(null, e);
        }
    }
}
