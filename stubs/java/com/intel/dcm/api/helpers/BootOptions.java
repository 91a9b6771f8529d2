/* Stand-in for the host's plugin API: only the members the plug-in uses. */
package com.intel.dcm.api.helpers;

public class BootOptions {
    public String bootSourceOverrideEnabled;
    public String bootSourceOverrideTarget;
}
