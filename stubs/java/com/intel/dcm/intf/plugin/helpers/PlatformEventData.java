/* Stand-in for the host's plugin API: only the members the plug-in uses. */
package com.intel.dcm.intf.plugin.helpers;

import java.net.InetAddress;
import java.util.Date;

public class PlatformEventData {
    public final NodeCapabilityType eventType;
    public final Date time;
    public final SeverityLevel severity;
    public final InetAddress agent;
    public final String message;

    public PlatformEventData(NodeCapabilityType eventType, Date time, SeverityLevel severity, InetAddress agent, String message) {
        this.eventType = eventType;
        this.time = time;
        this.severity = severity;
        this.agent = agent;
        this.message = message;
    }
}
