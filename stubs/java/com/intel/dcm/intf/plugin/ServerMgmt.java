/* Stand-in for the host's plugin API: only the members the plug-in uses. */
package com.intel.dcm.intf.plugin;

public interface ServerMgmt { }
