/* Replacement for the host's Redfish library: only the members the plug-in calls. */
package ni.redfishlib;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

/** Hands the system info on to the caller's handler. */
public class GetNodeSysInfoListenersCallbackHandler implements NodeCommEventHandler {
    private final NodeCommEventHandler callback;

    public GetNodeSysInfoListenersCallbackHandler(RedfishContext context, NodeCommEventHandler callback) {
        this.callback = callback;
    }

    public int handleEvent(Object result, Throwable e) {
        return callback.handleEvent(result, e);
    }
}
