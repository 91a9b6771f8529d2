/* Replacement for the host's IPMI library: maps an event's sensor to the host's event type. */
package ni.ipmilib.utils;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;

public class DcmEventsToFromIpmiSensorsMapping {
    /** The event type of a message id's sensor, e.g. "FAN0001" or "iDRAC.2.1.PSU0003"; null for other sensors. */
    public static NodeCapabilityType sensorTypeToEventType(String messageId) {
        if (messageId == null) {
            return null;
        }
        String id = messageId.substring(messageId.lastIndexOf('.') + 1).toUpperCase();
        if (id.startsWith("FAN")) {
            return NodeCapabilityType.FAN_EVENT;
        } else if (id.startsWith("PSU")) {
            return NodeCapabilityType.POWER_SUPPLY_EVENT;
        } else if (id.startsWith("PWR")) {
            return NodeCapabilityType.POWER_UNIT_EVENT;
        } else if (id.startsWith("CPU")) {
            return NodeCapabilityType.PROCESSOR_THERMAL_TRIP;
        }
        return null;
    }
}
