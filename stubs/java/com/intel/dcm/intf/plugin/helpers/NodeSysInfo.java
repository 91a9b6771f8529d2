/* Stand-in for the host's plugin API: only the members the plug-in uses. */
package com.intel.dcm.intf.plugin.helpers;

public class NodeSysInfo {
    public String nodeDesc, mngFirmwareType, deviceType, mngConsoleURL, productName, deviceModel, nodeFirmwareVer;
    public String assetTag, systemGuid, iDracTag, iDracType, bladeChassisServiceTag, idracLocation, nodePlatformId;
    public Vendor vendor;
    public boolean hasTMMLicense;

    public String toString() {
        return "model=" + deviceModel + ", vendor=" + vendor + ", firmware=" + nodeFirmwareVer + ", assetTag=" + assetTag
            + ", guid=" + systemGuid + ", location=" + idracLocation + ", console=" + mngConsoleURL + ", type=" + mngFirmwareType;
    }
}
