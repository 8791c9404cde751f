/*
 * Fills the static settings from a properties file by reflection: load reads the file, then
 * matches each public field of this class to the property of the same name and converts its
 * trimmed text to the field's type. A setting missing from the file is logged as a config error,
 * and its field keeps the value it had before.
 */
package auth.utauthd;

import auth.sdk.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 * The daemon's settings, loaded from a properties file whose keys are
 * the names of these fields.
 */
public class Configuration {
    public static int port;
    public static int cbport;
    public static int cbtimeout;
    public static int smtimeout;
    public static String sessionHost;
    public static int sessionPort;
    public static String deviceHost;
    public static int devicePort;
    public static String tokenDir;
    public static String adminFile;
    public static boolean allowAnnotations;
    public static boolean allowFWLoad;
    public static boolean terminateEnable;
    public static boolean waitForDebugger;

    public static void load(String fileName) throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(fileName)) {
            p.load(in);
        }

        Field fields[] = Configuration.class.getFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            String value = p.getProperty(f.getName());

            if (value == null) {
                Log.configError("Configuration: " + fileName + " has no " +
                                f.getName());
                continue;
            }
            value = value.trim();
            // An int that does not parse throws NumberFormatException out of load, so later fields
            // stay unset. A boolean is true only for "true" in any case, so "yes" or "1" give
            // false.
            if (f.getType() == Integer.TYPE)
                f.setInt(null, Integer.parseInt(value));
            else if (f.getType() == Boolean.TYPE)
                f.setBoolean(null, Boolean.valueOf(value).booleanValue());
            else
                f.set(null, value);
        }
    }
}
