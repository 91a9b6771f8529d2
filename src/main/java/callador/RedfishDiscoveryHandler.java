/*
 * Runs a two-phase asynchronous discovery against a Redfish service and delivers a final result to
 * a callback. Phase 0 expects a Boolean from the root probe. On true, it builds one GET block for
 * each basicProperties group whose URI exists under the service root, and sends all of them. Phase
 * 1 receives each reply, copies the fields of the first returned item into the caller's
 * saved-properties map, and on the last reply reports success only if an asset tag or CMM name is
 * present. The phase is volatile and the pending count atomic, so each concurrent reply decrements
 * the count once.
 */
package callador;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginAuthenticationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import ni.asynchttplib.HttpAuthException;
import ni.redfishlib.RedfishConfigBlock;
import ni.redfishlib.RedfishContext;

public class RedfishDiscoveryHandler implements NodeCommEventHandler
{
    final private NodeCommEventHandler callback;
    final private RedfishContext context;
    /**
     * 0 means waiting for the root probe and 1 means collecting data replies; no other value is
     * set.
     */
    private volatile int phase;
    private AtomicInteger requestCount;
    /**
     * Map owned by the caller and filled in place; when a later reply has the same key, it
     * overwrites the earlier value.
     */
    private Map<String, String> savedProperties;

    RedfishDiscoveryHandler(NodeCommEventHandler cb, RedfishContext ct, Map<String, String> saved)
    {
        requestCount = new AtomicInteger();
        this.callback = cb;
        this.context = ct;
        this.phase = 0;
        this.savedProperties = saved;
    }

    @Override
    public int handleEvent(Object unknown, Throwable e)
    {
        int count;
        switch (phase)
        {
            case 0:
                // An error, a null result or a non-Boolean result ends discovery; an
                // HttpAuthException is reported as a PluginAuthenticationException.
                if (e != null || unknown == null || !(unknown instanceof Boolean))
                {
                    if (e instanceof HttpAuthException)
                    {
                        e = new PluginAuthenticationException();
                    }
                    callback.handleEvent(unknown, e);
                    return 0;
                }

                if ((Boolean) unknown)
                {
                    // The phase advances before any request is sent, so every reply is handled in
                    // case 1.
                    ++phase;
                    Map<String, LinkedHashMap<String, String>> properties = RedfishDiscoveryConfig.getRedfishProperties();
                    RedfishConfigBlock configBlock;
                    List<RedfishConfigBlock> blocks = new ArrayList<>();
                    for (Map.Entry<String, LinkedHashMap<String, String>> entry : properties.entrySet()) {
                        // Each group key is looked up among the root's URIs with an empty second
                        // segment; keys without a URI give null and are skipped.
                        configBlock = generateRedfishConfigBlock("DISCOVERY", entry.getKey(), "", entry.getValue());
                        if (configBlock != null)
                        {
                            blocks.add(configBlock);
                        }
                    }
                    // Every request is counted before the first is sent, so the count cannot reach
                    // zero until the last reply.
                    requestCount.set(blocks.size());
                    for (RedfishConfigBlock block : blocks)
                    {
                        context.getCustomizedData(this, block);
                    }
                    // If no group resolved, the count stays 0 and no reply will come, so failure
                    // is reported here.
                    if (blocks.isEmpty())
                    {
                        callback.handleEvent(null, new PluginOperationFailedException("Redfish root access failed"));
                    }
                    return 0;
                }
                // A false root result is passed on unchanged, with e null.
                callback.handleEvent(unknown, e);
                break;
            case 1:
                // The count drops for every reply, failed or not, so a failed request still counts
                // toward completion.
                count = requestCount.decrementAndGet();
                if (e == null && unknown != null)
                {
                    @SuppressWarnings("unchecked")
                    List<ObjectNode> items = (List<ObjectNode>) unknown;
                    // Only the first returned item is used; any others are ignored.
                    if (items.size() > 0)
                    {
                        ObjectNode i = items.get(0);
                        Iterator<Map.Entry<String, JsonNode>> entry = i.fields();
                        Map.Entry<String, JsonNode> cur;
                        while (entry.hasNext())
                        {
                            cur = entry.next();
                            savedProperties.put(cur.getKey(), cur.getValue().asText());
                        }
                    }
                }
                if (count == 0) {
                    // Checks the whole saved map, including entries present before discovery. If
                    // neither key is found, the callback receives false with an authentication
                    // exception.
                    if (savedProperties.get("assetTag") == null && savedProperties.get("smcCmmName") == null) {
                        callback.handleEvent(false, new PluginAuthenticationException());
                        break;
                    }
                    callback.handleEvent(true,null);
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Returns null when uriFirst is not among the root URIs. Otherwise it returns a GET block
     * whose child list is "Members" or "Members%" plus uriSecond.
     */
    private RedfishConfigBlock generateRedfishConfigBlock(String typeName, String uriFirst, String uriSecond, LinkedHashMap<String, String> values)
    {
        RedfishConfigBlock ret = new RedfishConfigBlock();
        ret.setReadAction("GET");

        String nodeURI = context.getUriUnderRoot().get(uriFirst);
        if (nodeURI != null)
        {
            ret.setNodeURI(nodeURI);
            ret.setTypeName(typeName);
            if (uriSecond.isEmpty()) {
                ret.setChildList("Members");
            }
            else ret.setChildList("Members%"+uriSecond);
            // A limit of -1 keeps trailing empty parts. "Members" gives 1 section and an empty
            // filter; "Members%Chassis" gives 2 sections and the filter "%". In general, one '%'
            // is added per separator.
            int sectionLength = ret.getChildList().split("%", -1).length;
            StringBuilder builder = new StringBuilder();
            for (int i=0; i < sectionLength-1; i++)
            {
                builder.append("%");
            }
            ret.setChildFilterList(builder.toString());
            ret.setValuesFilter("");
            ret.setValues(values);
            return ret;
        }
        else
        {
            return null;
        }
    }
}
