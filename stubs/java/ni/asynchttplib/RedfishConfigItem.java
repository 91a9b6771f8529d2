/* Replacement for the host's Redfish library: only the members the plug-in calls. */
package ni.asynchttplib;

public class RedfishConfigItem { }
