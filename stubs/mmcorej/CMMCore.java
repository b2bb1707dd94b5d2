/*
 * Stand-in for Micro-Manager's native core (CMMCore of MMCoreJ), not the real one. It holds the
 * properties of the devices in memory, as a configuration file sets them, and prints the core log
 * to standard output. Only the members that the plugin and the stand-in host call are here.
 */
package mmcorej;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public class CMMCore {
    private final Map<String, Map<String, String>> devices_ = new LinkedHashMap<>();

    /**
     * Reads the configuration lines Property,<device>,<property>,<value>; the value may hold
     * commas. Other lines are passed over.
     */
    public void loadSystemConfiguration(String fileName) throws Exception {
        for (String line : Files.readAllLines(Paths.get(fileName))) {
            String[] fields = line.split(",", 4);
            if (fields.length == 4 && fields[0].equals("Property")) {
                setProperty(fields[1], fields[2], fields[3]);
            }
        }
    }

    /**
     * An unknown label creates the device here, unlike the real core, which throws for a device
     * that is not loaded.
     */
    public void setProperty(String label, String propName, String propValue) {
        devices_.computeIfAbsent(label, k -> new LinkedHashMap<>()).put(propName, propValue);
    }

    public boolean hasProperty(String label, String propName) throws Exception {
        return device(label).containsKey(propName);
    }

    public String getPropertyFromCache(String label, String propName) throws Exception {
        String value = device(label).get(propName);
        if (value == null) {
            throw new Exception("Property \"" + propName + "\" of device \"" + label
                    + "\" does not exist");
        }
        return value;
    }

    public StrVector getDevicePropertyNames(String label) throws Exception {
        StrVector names = new StrVector();
        names.addAll(device(label).keySet());
        return names;
    }

    public void logMessage(String msg) {
        System.out.println(msg);
    }

    private Map<String, String> device(String label) throws Exception {
        Map<String, String> properties = devices_.get(label);
        if (properties == null) {
            throw new Exception("No device with label \"" + label + "\"");
        }
        return properties;
    }
}
