/* Stand-in for the host's plugin API: only the members the plug-in uses. */
package com.intel.dcm.intf.plugin.helpers;

public class LocationInfo {
    public String dataCenterName, roomName, aisleName, rackName;
    public int rackSlot;
}
