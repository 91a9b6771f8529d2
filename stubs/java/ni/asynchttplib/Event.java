/* Replacement for the host's Redfish library: only the members the plug-in calls. */
package ni.asynchttplib;

public class Event {
    String messageId, severity, message, eventTimestamp, memberId;

    public String getMessageId() { return messageId; }
    public String getSeverity() { return severity; }
    public String getMessage() { return message; }
    public String getEventTimestamp() { return eventTimestamp; }
    public String getMemberId() { return memberId; }
}
