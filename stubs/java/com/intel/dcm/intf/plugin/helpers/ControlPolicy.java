/* Stand-in for the host's plugin API: only the members the plug-in uses. */
package com.intel.dcm.intf.plugin.helpers;

public class ControlPolicy {
    private final int limit;

    public ControlPolicy(int limit) { this.limit = limit; }
    public int getLimit() { return limit; }
}
