/* Stand-in for the host's plugin API: only the members the plug-in uses. */
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.*;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

public interface ProvisioningMgmt {
    void getFirmwareInventoryList(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;
    void getFirmwareUpdateParameters(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;
    void postFirmwareSimpleUpdate(NodeCommEventHandler nceh, FirmwareSimpleUpdateTrackingIntf tracking) throws PluginIllegalArgumentException;
    void getFirmwareUpdateTask(NodeCommEventHandler nceh, FirmwareSimpleUpdateTrackingIntf tracking) throws PluginIllegalArgumentException;
    void redfishMountISO(NodeCommEventHandler nceh, String isoPath, boolean reset) throws PluginIllegalArgumentException;
    void redfishUnmountISO(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;
    void mountISO(NodeCommEventHandler nceh, String isoPath, boolean autoResetSvr) throws PluginIllegalArgumentException;
    void unmountISO(NodeCommEventHandler nceh, String isoPath, boolean autoResetSvr) throws PluginIllegalArgumentException;
    void setBiosOption(NodeCommEventHandler nceh, String option, String redfishOption, String value);
    void provisionFirmware(NodeCommEventHandler nceh, boolean isSup, String imageFolder, boolean autoResetSvr) throws PluginIllegalArgumentException;
    void getIni(NodeCommEventHandler nceh, String iniFilePath) throws PluginIllegalArgumentException;
    void deployBiosConfig(NodeCommEventHandler nceh, String iniFilePath, boolean autoResetSvr) throws PluginIllegalArgumentException;
    void loadBiosDefaultSettings(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;
    void getLatestFirmwareVersion(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;
    void cancelProvisioningTaskInQueue(int entityId) throws PluginIllegalArgumentException;
}
