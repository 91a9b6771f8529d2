/* Replacement for the host's provisioning library: reads conf/FirmwareProvisioningConfig.xml. */
package ni.provisioning.sdptool;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class FwProvisioningConfigBuilder {
    private final String path;

    public FwProvisioningConfigBuilder(String path) {
        this.path = path;
    }

    /** Fails when the file is missing; the tool's command runs in the file's folder. */
    public FwProvisioningConfig build() throws Exception {
        File file = new File(path).getAbsoluteFile();
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.loadFromXML(in);
        }
        return new FwProvisioningConfig(p, file.getParentFile());
    }
}
