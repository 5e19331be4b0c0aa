package esa.egos.edds.configuration;

import esa.egos.edds.common.PropertyKeyConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Reads the settings file the Spring context also reads (edds.properties on the classpath). A
 * system property of the same name wins over the file, as it does in the context.
 */
public final class PropertiesManager {

    public static final String PROPERTIES_FILE = "edds.properties";

    private static Properties properties;

    private PropertiesManager() {
    }

    /**
     * Throws IllegalStateException when the key is set neither as system property nor in the file.
     */
    public static String getProperty(PropertyKeyConstants key) {
        // The file value is only the default, so a system property of the same name replaces it.
        String value = System.getProperty(key.key(), getProperties().getProperty(key.key()));
        if (value == null) {
            throw new IllegalStateException("Property not set: " + key.key());
        }
        return value;
    }

    public static int getIntProperty(PropertyKeyConstants key) {
        // A value that is not a decimal int throws NumberFormatException.
        return Integer.parseInt(getProperty(key));
    }

    /**
     * Loaded once, under the class lock, on first use. After a failure properties stays null, so
     * the next call tries again.
     */
    private static synchronized Properties getProperties() {
        if (properties == null) {
            Properties loaded = new Properties();
            try (InputStream in = PropertiesManager.class.getClassLoader().getResourceAsStream(PROPERTIES_FILE)) {
                if (in == null) {
                    // Thrown inside the try, but it is not an IOException, so it passes the catch
                    // unchanged.
                    throw new IllegalStateException("Settings file not found on the classpath: " + PROPERTIES_FILE);
                }
                loaded.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException("Unable to read " + PROPERTIES_FILE, e);
            }
            properties = loaded;
        }
        return properties;
    }
}
