/* Stand-in for the host's plugin API: only the members the plug-in uses. */
package com.intel.dcm.intf.plugin.helpers;

public enum Vendor {
    UNKNOWN, INTEL, DELL, HP, AMD, ALTOS, CISCO, ZTE, CONTOSO, H3C, HUAWEI, LENOVO, SUGON, SUPERMICRO, NETTRIX, INSPUR, KONTRON;

    public static Vendor valueOfString(String name) {
        for (Vendor v : values()) {
            if (v.name().equalsIgnoreCase(name)) {
                return v;
            }
        }
        return UNKNOWN;
    }
}
