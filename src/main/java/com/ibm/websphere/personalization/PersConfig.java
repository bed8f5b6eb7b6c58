package com.ibm.websphere.personalization;

/**
 * Personalization settings, read from the JVM's system properties.
 */
public class PersConfig {

    public static String getString(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
