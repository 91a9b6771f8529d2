/* Stand-in for the host's plugin API: only the members the plug-in uses. */
package com.intel.dcm.intf.plugin.helpers;

import java.util.EnumSet;
import java.util.Set;

public class NodeCapabilities {
    private final Set<NodeCapabilityType> capabilities = EnumSet.noneOf(NodeCapabilityType.class);

    public synchronized void addCapability(NodeCapabilityType type) { capabilities.add(type); }
    public synchronized Set<NodeCapabilityType> getCapabilities() { return EnumSet.copyOf(capabilities); }
    public String toString() { return getCapabilities().toString(); }
}
