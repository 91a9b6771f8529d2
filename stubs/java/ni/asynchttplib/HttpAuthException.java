/* Replacement for the host's Redfish library: only the members the plug-in calls. */
package ni.asynchttplib;

import java.io.IOException;

public class HttpAuthException extends IOException {
    public HttpAuthException(String msg) { super(msg); }
}
