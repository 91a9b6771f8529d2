/* Stand-in for the host's plugin API: only the members the plug-in uses. */
package com.intel.dcm.intf.plugin.helpers;

/** Tracks one Redfish SimpleUpdate: the image to post and the task the device answers. */
public interface FirmwareSimpleUpdateTrackingIntf {
    String getImageURI();
    String getTaskURI();
    void setTaskURI(String taskURI);
}
