/* Stand-in for the host's plugin API: only the members the plug-in uses. */
package com.intel.dcm.core;

import com.intel.dcm.configuration.ConfigurationReader;

public class Core {
    private static final Core instance = new Core();
    private final ConfigurationReader reader = new ConfigurationReader();

    public static Core getInstance() { return instance; }

    public ConfigurationReader getConfigurationReader() { return reader; }
}
