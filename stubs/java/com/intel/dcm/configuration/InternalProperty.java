/* Stand-in for the host's plugin API: only the members the plug-in uses. */
package com.intel.dcm.configuration;

public enum InternalProperty { REDFISH_EVENT_LISTENING_PORT }
