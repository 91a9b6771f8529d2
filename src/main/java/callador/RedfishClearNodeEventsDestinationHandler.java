/*
 * Deletes the node's Redfish event subscription and reports the outcome to a callback supplied by
 * the caller. The constructor refuses a null callback. start sends a DELETE for the subscription
 * named by recyclingToken, and the reply arrives in handleEvent. When ignoreException is set,
 * every reply counts as success: the token is cleared and the callback receives "", even after an
 * error. Otherwise, an exception or an "error" key in the reply is passed on as a failure, and
 * only a successful delete clears recyclingToken and reports "".
 */
package callador;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("unchecked")
public class RedfishClearNodeEventsDestinationHandler implements NodeCommEventHandler
{
    CallaDorImpl node;
    NodeCommEventHandler callback;
    boolean ignoreException;
    final static private String deleteEventURL = "/redfish/v1/EventService/Subscriptions/";


    @Override
    public int handleEvent(Object unknown, Throwable e) {
        // In ignore mode the error is only logged; the caller always sees success and an empty
        // token.
        if (this.ignoreException) {
            if (e != null) {
                PluginLogger.error(node.getNodeAddress() + "clear event destination failed with ignore exception:" + e.getMessage());
            }
            node.recyclingToken = "";
            this.callback.handleEvent("", null);
            return 0;
        }
        if (e != null)
        {
            PluginLogger.error(node.getNodeAddress() + "clear event destination failed with exception:" + e.getMessage());
            this.callback.handleEvent(null, e);
            return 0;
        }
        // start requests the "error" key, so its presence in the reply map marks a failed delete.
        HashMap<String, String> ret = (HashMap<String, String>) unknown;
        if (ret.containsKey("error")) {
            this.callback.handleEvent(null, new PluginCommunicationException("failed to clear event destination"));
            return 0;
        }

        this.callback.handleEvent("", null);
        node.recyclingToken = "";
        return 0;
    }

    public RedfishClearNodeEventsDestinationHandler(CallaDorImpl node, NodeCommEventHandler callback, boolean ignoreException) throws PluginIllegalArgumentException {
        this.node = node;
        this.callback = callback;
        this.ignoreException = ignoreException;
        // Refuses a null callback, since every path in handleEvent and start calls it.
        if (callback == null)
        {
            throw new PluginIllegalArgumentException();
        }
    }

    /**
     * Deletes the subscription named by the node's recyclingToken; the reply comes to handleEvent.
     */
    public void start() {
        try {

            ArrayList<String> keys = new ArrayList<>();
            keys.add("error");
            // The URL is the subscriptions path plus the token; for example, token "7" gives
            // "/redfish/v1/EventService/Subscriptions/7". The request has no body.
            node.redfishInstance.sendRequest(this, "DELETE", deleteEventURL + node.recyclingToken, null, keys);
        } catch (Exception e) {
            // A send that throws is reported to the callback in the same way as a failed reply.
            PluginLogger.error(node.getNodeAddress() + "subscribe event failed "+ " with exception:" + e.getMessage());
            this.callback.handleEvent(null, e);
        }
    }
}
