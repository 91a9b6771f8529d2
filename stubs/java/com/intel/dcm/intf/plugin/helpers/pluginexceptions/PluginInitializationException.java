/* Stand-in for the host's plugin API: only the members the plug-in uses. */
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginInitializationException extends Exception {
    public PluginInitializationException() { }
    public PluginInitializationException(String msg) { super(msg); }
}
