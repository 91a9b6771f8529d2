/* Stand-in for the host's plugin API: only the members the plug-in uses. */
package com.intel.dcm.intf.plugin.helpers;

public enum SeverityLevel { CRITICAL, WARNING, INFORMATIVE }
