/* Replacement for the host's Redfish library: only the members the plug-in calls. */
package ni.asynchttplib;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;

public class AsyncRedfishCommands {
    /** Reads the first of a Redfish event message's Events. */
    public static Event parseEvent(String json) throws IOException {
        JsonNode e = new ObjectMapper().readTree(json).path("Events").path(0);
        if (e.isMissingNode()) {
            throw new IOException("no event in message");
        }
        Event ret = new Event();
        ret.messageId = e.path("MessageId").asText(null);
        ret.severity = e.path("Severity").asText(null);
        ret.message = e.path("Message").asText(null);
        ret.eventTimestamp = e.path("EventTimestamp").asText(null);
        ret.memberId = e.path("MemberId").asText(null);
        return ret;
    }
}
