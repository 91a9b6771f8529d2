/* Replacement for the host's Redfish library: only the members the plug-in calls. */
package ni.redfishlib;

public class RedfishSpiderConfig {
    public enum ConfigCategory { HEALTH, INVENTORY, SELLOG, SIMPLEUPDATE }
}
