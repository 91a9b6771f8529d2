/* Replacement for the host's Redfish library: only the members the plug-in calls. */
package ni.redfishlib;

import java.util.List;

/** One identify rule of DISCOVERY.json. */
public class DiscoveryConfigBlock {
    public final String rule;
    public final boolean writeBack;
    public final String deviceType;
    public final boolean basicAuthOnly;
    public final List<RedfishConfigBlock> customizedProperties;

    public DiscoveryConfigBlock(String rule, boolean writeBack, String deviceType, boolean basicAuthOnly,
                                List<RedfishConfigBlock> customizedProperties) {
        this.rule = rule;
        this.writeBack = writeBack;
        this.deviceType = deviceType;
        this.basicAuthOnly = basicAuthOnly;
        this.customizedProperties = customizedProperties;
    }
}
