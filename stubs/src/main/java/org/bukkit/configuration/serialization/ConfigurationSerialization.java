// Stand-in for the Paper API (org.bukkit.configuration.serialization.ConfigurationSerialization):
// a map that names its class under "==" becomes an object of that class through the class's
// static deserialize(Map). The result is typed Object here, as no caller needs more.
package org.bukkit.configuration.serialization;

import java.util.Map;

public class ConfigurationSerialization {

    public static Object deserializeObject(Map<String, ?> args) {
        Object alias = args.get("==");
        if (alias == null) throw new IllegalArgumentException("Cannot have null alias");
        try {
            return Class.forName(alias.toString()).getMethod("deserialize", Map.class).invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Specified class does not exist ('" + alias + "')", e);
        }
    }
}
