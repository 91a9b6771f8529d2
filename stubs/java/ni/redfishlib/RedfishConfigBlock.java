/* Replacement for the host's Redfish library: only the members the plug-in calls. */
package ni.redfishlib;

import java.util.LinkedHashMap;

/** What the spider reads: from nodeURI down childList (one filter a level), values by path. */
public class RedfishConfigBlock {
    String readAction, nodeURI, typeName, childList = "", childFilterList = "", valuesFilter = "";
    LinkedHashMap<String, String> values = new LinkedHashMap<>();

    public void setReadAction(String readAction) { this.readAction = readAction; }
    public void setNodeURI(String nodeURI) { this.nodeURI = nodeURI; }
    public void setTypeName(String typeName) { this.typeName = typeName; }
    public String getChildList() { return childList; }
    public void setChildList(String childList) { this.childList = childList; }
    public void setChildFilterList(String childFilterList) { this.childFilterList = childFilterList; }
    public void setValuesFilter(String valuesFilter) { this.valuesFilter = valuesFilter; }
    public void setValues(LinkedHashMap<String, String> values) { this.values = values; }
}
