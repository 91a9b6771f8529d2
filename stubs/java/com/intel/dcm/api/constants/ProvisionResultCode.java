/* Stand-in for the host's plugin API: only the members the plug-in uses. */
package com.intel.dcm.api.constants;

public enum ProvisionResultCode { NONE, TASK_OPERATION_FAILURE, RUN_TIME_ERROR }
