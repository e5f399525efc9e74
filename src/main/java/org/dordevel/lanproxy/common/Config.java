/*
 * Loads config.properties from the classpath once, when the class loads, into a singleton whose
 * getters return the trimmed value or the given default. A missing file leaves every key at its
 * default.
 */
package org.dordevel.lanproxy.common;

import java.io.InputStream;
import java.util.Properties;

/**
 * Settings from config.properties on the classpath; a directory put first on it overrides them.
 */
public class Config {

    private static final Config INSTANCE = new Config();

    private final Properties properties = new Properties();

    private Config() {
        try {
            InputStream in = Config.class.getResourceAsStream("/config.properties");
            if (in != null) {
                properties.load(in);
                in.close();
            }
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static Config getInstance() {
        return INSTANCE;
    }

    public String getStringValue(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue).trim();
    }

    public int getIntValue(String key, int defaultValue) {
        // Values are trimmed first, so " 4900 " parses as 4900; a value that is not a number
        // throws NumberFormatException.
        return Integer.parseInt(getStringValue(key, String.valueOf(defaultValue)));
    }

    public boolean getBooleanValue(String key, boolean defaultValue) {
        // parseBoolean gives true only for "true" in any letter case, so "yes" and "1" read as
        // false.
        return Boolean.parseBoolean(getStringValue(key, String.valueOf(defaultValue)));
    }
}
