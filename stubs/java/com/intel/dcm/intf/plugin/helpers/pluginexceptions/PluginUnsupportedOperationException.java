/* Stand-in for the host's plugin API: only the members the plug-in uses. */
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginUnsupportedOperationException extends RuntimeException {
    public PluginUnsupportedOperationException() { }
    public PluginUnsupportedOperationException(String msg) { super(msg); }
}
