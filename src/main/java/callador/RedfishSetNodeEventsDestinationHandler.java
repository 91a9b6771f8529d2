/*
 * Subscribes a local HTTPS listener as the node's Redfish event destination for Alert events.
 * start() reads and range-checks the listening port from configuration, builds the destination URL
 * from the given address, and POSTs a subscription that asks for the response's "Id" key.
 * handleEvent() stores that Id on the shared node as recyclingToken and passes it to the callback,
 * or reports a failure. Every failure path ends in a single callback call with a null result.
 */
package callador;

import com.intel.dcm.configuration.InternalProperty;
import com.intel.dcm.core.Core;
import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

public class RedfishSetNodeEventsDestinationHandler implements NodeCommEventHandler {

    private static final String subscribeEventURL = "/redfish/v1/EventService/Subscriptions";
    /**
     * The %s is replaced by the listener URL; the subscription asks for Alert events only.
     */
    private static final String subscribePayload = "{\"Destination\": \"%s\","
            + "\"EventTypes\":[\"Alert\"],"
            + "\"Context\":\"DCM\","
            + "\"Protocol\":\"Redfish\"}";

    CallaDorImpl node;
    NodeCommEventHandler callback;
    /**
     * Set by start(), so it holds no value before start() runs.
     */
    int port;
    private String destinationURL = null;
    private InetAddress address;

    @Override
    public int handleEvent(Object result, Throwable e) {
        if (e != null) {
            PluginLogger.error(node.getNodeAddress() + "subscribe event failed with exception:" + e.getMessage());
            callback.handleEvent(null, e);
            return 0;
        }

        // The result is expected to be a map of the keys requested in start(); a missing Id is
        // reported as a communication error.
        @SuppressWarnings("unchecked")
        HashMap<String, String> ret = (HashMap<String, String>)result;
        if (ret.containsKey("Id") == false) {
            callback.handleEvent(null, new PluginCommunicationException("failed to get recycle token"));
            return 0;
        }

        // Stored on the node so a later event-registration handler can hand the same token to its
        // caller.
        node.recyclingToken = ret.get("Id");
        callback.handleEvent(ret.get("Id"), null);
        return 0;
    }

    /**
     * Only callback is checked for null; a null address fails later in start() and is reported to
     * the callback.
     */
    public RedfishSetNodeEventsDestinationHandler(CallaDorImpl node, InetAddress address,
            NodeCommEventHandler callback) throws Exception {
        this.node = node;
        this.callback = callback;
        this.address = address;

        if (callback == null) {
            throw new PluginIllegalArgumentException();
        }

    }

    public void start() {
        // get port
        try {
            // A missing or non-numeric property throws and is caught below. Values outside
            // 1–65535, such as "0" or "70000", are rejected. Both cases are reported as
            // unsupported operations.
            port = Integer.parseInt(Core.getInstance().getConfigurationReader()
                    .getProperty(null, InternalProperty.REDFISH_EVENT_LISTENING_PORT.toString(), true));
            if (port > 65535 || port < 1) {
                callback.handleEvent(null, new PluginUnsupportedOperationException());
                return;
            }
        } catch (Exception e) {
            callback.handleEvent(null, new PluginUnsupportedOperationException());
            return;
        }

        // build event listener destination URL
        destinationURL = "https://" + address.getHostAddress() + ":" + port + "/DcmHttpEventListener/redfish/event";

        try {
            String payload = String.format(subscribePayload, destinationURL);

            ArrayList<String> keys = new ArrayList<String>();
            // Requests only the "Id" field, which handleEvent reads as the token.
            keys.add("Id");
            node.redfishInstance.sendRequest(this, "POST", subscribeEventURL, payload, keys);

        } catch (Exception e) {
            PluginLogger.error(node.getNodeAddress() + "subscribe event failed  with exception:" + e.getMessage());
            callback.handleEvent(null, e);
        }
    }
}
