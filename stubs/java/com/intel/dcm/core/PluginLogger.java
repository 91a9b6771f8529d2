/* Stand-in for the host's plugin API: only the members the plug-in uses. */
package com.intel.dcm.core;

public class PluginLogger {
    public static void info(String msg) { System.err.println("INFO " + msg); }
    public static void warn(String msg) { System.err.println("WARN " + msg); }
    public static void error(String msg) { System.err.println("ERROR " + msg); }
}
