/* Stand-in for the host's plugin API: only the members the plug-in uses. */
package com.intel.dcm.util;

public class JsonConfigException extends Exception {
    public JsonConfigException(String msg) { super(msg); }
}
