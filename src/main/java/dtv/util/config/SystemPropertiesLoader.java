package dtv.util.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Loads the settings file system.properties of the working directory into the system properties. */
public class SystemPropertiesLoader {

    private static final String SYSTEM_PROPERTIES_FILE = "system.properties";

    /**
     * Sets each entry of system.properties, when the file exists, as a system property that is
     * not already set.
     *
     * @throws IOException if the file cannot be read
     */
    public void loadSystemProperties() throws IOException {
        File file = new File(SYSTEM_PROPERTIES_FILE);
        if (!file.isFile()) {
            return;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        for (String name : properties.stringPropertyNames()) {
            if (System.getProperty(name) == null) {
                System.setProperty(name, properties.getProperty(name));
            }
        }
    }
}
