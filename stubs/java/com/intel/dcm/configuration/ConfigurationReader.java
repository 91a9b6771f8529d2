/* Stand-in for the host's plugin API: only the members the plug-in uses. */
package com.intel.dcm.configuration;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Reads the host config file named by the system property com.intel.dcm.configfile (XML properties). */
public class ConfigurationReader {
    public String getProperty(String section, String key, boolean internal) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("com.intel.dcm.configfile"))) {
            p.loadFromXML(in);
        }
        return p.getProperty(key);
    }
}
