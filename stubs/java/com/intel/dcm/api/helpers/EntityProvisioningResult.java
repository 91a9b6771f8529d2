/* Stand-in for the host's plugin API: only the members the plug-in uses. */
package com.intel.dcm.api.helpers;

import com.intel.dcm.api.constants.ProvisionResultCode;

public class EntityProvisioningResult {
    private boolean result;
    private String resultMsg;
    private ProvisionResultCode resultCode;

    public boolean isResult() { return result; }
    public void setResult(boolean result) { this.result = result; }
    public String getResultMsg() { return resultMsg; }
    public void setResultMsg(String resultMsg) { this.resultMsg = resultMsg; }
    public ProvisionResultCode getResultCode() { return resultCode; }
    public void setResultCode(ProvisionResultCode resultCode) { this.resultCode = resultCode; }
}
