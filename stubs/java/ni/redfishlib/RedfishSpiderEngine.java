/* Replacement for the host's Redfish library: only the members the plug-in calls. */
package ni.redfishlib;

import com.fasterxml.jackson.databind.JsonNode;

public class RedfishSpiderEngine {
    /** True when every term of the rule holds: terms are key=regex joined by &, the key a %-separated path. */
    public static boolean parseFilter(JsonNode node, String rule) {
        if (rule == null || rule.isBlank()) {
            return true;
        }
        for (String term : rule.split("&")) {
            int eq = term.indexOf('=');
            JsonNode v = at(node, eq < 0 ? term : term.substring(0, eq));
            if (v == null || !v.isValueNode() || !v.asText().matches(eq < 0 ? ".*" : term.substring(eq + 1))) {
                return false;
            }
        }
        return true;
    }

    /** The node at a %-separated path of field names and array indexes, or null. */
    static JsonNode at(JsonNode node, String path) {
        for (String step : path.trim().split("%")) {
            node = node.isArray() && step.matches("[0-9]+") ? node.get(Integer.parseInt(step)) : node.get(step);
            if (node == null || node.isNull()) {
                return null;
            }
        }
        return node;
    }
}
