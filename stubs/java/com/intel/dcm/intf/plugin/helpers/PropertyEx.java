/* Stand-in for the host's plugin API: only the members the plug-in uses. */
package com.intel.dcm.intf.plugin.helpers;

public class PropertyEx {
    public final String name;
    public final Option[] options;

    public PropertyEx(String name, Option[] options) { this.name = name; this.options = options; }
}
