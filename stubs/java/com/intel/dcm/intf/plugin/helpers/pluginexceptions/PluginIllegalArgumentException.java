/* Stand-in for the host's plugin API: only the members the plug-in uses. */
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginIllegalArgumentException extends Exception {
    public PluginIllegalArgumentException() { }
    public PluginIllegalArgumentException(String msg) { super(msg); }
}
