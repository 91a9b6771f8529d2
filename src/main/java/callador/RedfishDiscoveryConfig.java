/*
 * Finds and parses the plug-in's DISCOVERY.json into static state: basic properties grouped by a
 * prefix, discovery rules keyed by field name, and a debug-log flag. readConfig derives the config
 * directory from the DCM config-file system property, or uses a fixed development path when that
 * property is unset or debug is on. It then parses the file inside a privileged action.
 * readFirmwareProvisioningConfig builds the firmware provisioning config from an XML file placed
 * beside user.config.xml. The maps are filled in place and never cleared here, so a second
 * readConfig adds or overwrites entries rather than starting fresh.
 */
package callador;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intel.dcm.util.JsonConfigException;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;

import ni.provisioning.sdptool.FwProvisioningConfig;
import ni.provisioning.sdptool.FwProvisioningConfigBuilder;
import ni.redfishlib.DiscoveryConfigBlock;
import ni.redfishlib.RedfishConfigBlock;

public class RedfishDiscoveryConfig
{
    public static final String CONFIGFILE_NAME = "DISCOVERY.json";
    private static final String PROPERTIESFIELDNAME = "basicProperties";
    private static final String DEBUGCONFIG = "debugConfig";
    /**
     * Starts as true and changes only when the config has a debugConfig section.
     */
    public static boolean debugLog = true;
    /**
     * Directory that replaces the conf/user.config.xml part of the DCM config path.
     */
    public static final String ConfigRelativeFilePath = "bin//plugins//redfishConfig//";
    private static final String DcmConfigRelativeFilePathInLinux = "conf/user.config.xml";
    private static final String DcmConfigRelativeFilePathInWin = "conf\\user.config.xml";
    static final String DcmConfigFile = "com.intel.dcm.configfile";
    private static final String FirmwareProvisioningConfigFilename = "FirmwareProvisioningConfig.xml";
    /**
     * Maps the part of each basicProperties value before the first '%' to a name-to-remainder map.
     * LinkedHashMap keeps the order of the file, and identifyRules keeps rules in file order the
     * same way.
     */
    private static Map<String, LinkedHashMap<String, String>> redfishProperties = new HashMap<>();
    private static Map<String, DiscoveryConfigBlock> identifyRules = new LinkedHashMap<>();

    /**
     * Both getters return the live static maps, not copies.
     */
    static Map<String, LinkedHashMap<String, String>> getRedfishProperties()
    {
        return redfishProperties;
    }

    static Map<String, DiscoveryConfigBlock> getIdentifyRules()
    {
        return identifyRules;
    }

    public static FwProvisioningConfig readFirmwareProvisioningConfig() throws Exception
    {
        String DcmConfigPath = System.getProperty(DcmConfigFile);

        String fwProvisioningConfigPath;
        if (DcmConfigPath != null)
        {
            // the provisioning config lives next to user.config.xml
            fwProvisioningConfigPath = DcmConfigPath.replace("user.config.xml", FirmwareProvisioningConfigFilename);
        }
        else
        {
            // no DCM config path set, use a relative path.
            fwProvisioningConfigPath = FirmwareProvisioningConfigFilename;
        }

        // Errors from build reach the caller unwrapped.
        FwProvisioningConfigBuilder builder = new FwProvisioningConfigBuilder(fwProvisioningConfigPath);

        return builder.build();
    }

    public static void readConfig() throws Exception
    {
        String configPath = System.getProperty(DcmConfigFile);
        // The debug property defaults to false; when true, the DCM path is ignored and the
        // development path is used.
        boolean isDebug = Boolean.parseBoolean(System.getProperty("com.intel.dcm.redfish.debug", "false"));
        String pluginConfigPath = null;
        final String dir;
        if (configPath != null && !isDebug)
        {
            if (configPath.contains(DcmConfigRelativeFilePathInWin))
            {
                // in windows, '\' is default separator.
                pluginConfigPath = configPath.replace(DcmConfigRelativeFilePathInWin, ConfigRelativeFilePath);
            }
            else
            {
                // '/' is also supported in windows.
                pluginConfigPath = configPath.replace(DcmConfigRelativeFilePathInLinux, ConfigRelativeFilePath);
            }
            dir = pluginConfigPath;
        }
        else
        {
            // Development fallback, relative to the working directory and written with Windows
            // separators.
            dir = "..\\workspace\\ni\\src\\ni\\redfishlib\\redfishConfig\\";
        }
        try
        {
            // dir is final so that the lambda can capture it.
            PrivilegedExceptionAction<Void> action = () -> {
                readConfigFile(dir + CONFIGFILE_NAME, CONFIGFILE_NAME,
                               redfishProperties, identifyRules);
                return null;
            };
            // The file read runs with this code's own permissions rather than its callers'.
            // Checked exceptions thrown by the action arrive wrapped in PrivilegedActionException.
            AccessController.doPrivileged(action);
        }
        catch (PrivilegedActionException e)
        {
            // Rewrapped as the unchecked CompletionException; Activator.start catches any
            // Exception.
            throw new CompletionException(e);
        }
    }

    private static void readConfigFile(String path, final String type, Map<String, LinkedHashMap<String, String>> properties, Map<String, DiscoveryConfigBlock> rules) throws JsonConfigException
    {
        String fieldName;

        try
        {
            ObjectMapper mapper = new ObjectMapper();
            // Only the top-level "config" object is read; if that key is missing, get returns null
            // here.
            JsonNode json = mapper.readTree(new File(path)).get("config");
            Iterator<Map.Entry<String, JsonNode>> i = json.fields();
            Map.Entry<String, JsonNode> cur;
            JsonNode sub;
            while (i.hasNext())
            {
                cur = i.next();
                fieldName = cur.getKey();
                sub = cur.getValue();
                if (fieldName.equals(PROPERTIESFIELDNAME))
                {
                    Iterator<String> subFieldIterator = sub.fieldNames();
                    String subField, subValueCur[];
                    while (subFieldIterator.hasNext())
                    {
                        subField = subFieldIterator.next();
                        // A limit of 2 splits only at the first '%': "Systems%AssetTag" gives
                        // ["Systems", "AssetTag"], and "a%b%c" gives ["a", "b%c"]. A value with no
                        // '%' gives a single element, so index 1 throws.
                        subValueCur = sub.get(subField).asText().split("%", 2);
                        Map<String, String> exist = properties.get(subValueCur[0]);
                        if (exist != null)
                        {
                            exist.put(subField, subValueCur[1]);
                        }
                        else
                        {
                            LinkedHashMap<String, String> tmp = new LinkedHashMap<>();
                            tmp.put(subField, subValueCur[1]);
                            properties.put(subValueCur[0], tmp);
                        }
                    }
                }
                else if (fieldName.equals(DEBUGCONFIG))
                {
                    // asBoolean yields false for text other than a boolean; a missing "log" field
                    // makes get return null.
                    debugLog = sub.get("log").asBoolean();
                }
                else
                {
                    // Every other top-level field is a discovery rule, named by its key.
                    List<RedfishConfigBlock> customized = new ArrayList<>();
                    JsonNode blocks = sub.get("customizedProperties");
                    // customizedProperties is optional, and a value that is not an array is
                    // ignored.
                    if ((blocks != null) && blocks.isArray())
                    {
                        Iterator<JsonNode> j = blocks.elements();
                        while (j.hasNext())
                        {
                            RedfishConfigBlock item = mapper.treeToValue(j.next(),
                                                                         RedfishConfigBlock.class);
                            customized.add(item);
                        }
                    }
                    // rule, writeBack and deviceType are read without null checks; basicAuthOnly
                    // is optional and defaults to false. A later put with the same field name
                    // replaces the earlier rule.
                    rules.put(fieldName,
                              new DiscoveryConfigBlock(sub.get("rule").asText(),
                                                       sub.get("writeBack").asBoolean(),
                                                       sub.get("deviceType").asText(),
                                                       sub.get("basicAuthOnly") != null ?
                                                               sub.get("basicAuthOnly").asBoolean() : false,
                                                       customized));
                }
            }
        }
        catch (IOException e)
        {
            // Jackson parse errors extend IOException, so they also become a JsonConfigException
            // that names the path.
            throw new JsonConfigException(path + " error: " + e.getMessage());
        }
    }
}
