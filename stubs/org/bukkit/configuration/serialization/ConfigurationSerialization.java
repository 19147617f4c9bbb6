// Stand-in for the Bukkit API (no registry serves it here): the registry of serializable classes. A serialized object
// is a map that holds its alias under the key "==", and comes back through its class's static deserialize(Map).
package org.bukkit.configuration.serialization;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class ConfigurationSerialization
{
    public static final String SERIALIZED_TYPE_KEY = "==";

    private static final Map<String, Class<? extends ConfigurationSerializable>> _aliases = new HashMap<>();

    public static void registerClass(Class<? extends ConfigurationSerializable> clazz, String alias)
    {
        _aliases.put(alias, clazz);
    }

    public static String getAlias(Class<? extends ConfigurationSerializable> clazz)
    {
        SerializableAs alias = clazz.getAnnotation(SerializableAs.class);
        return alias != null ? alias.value() : clazz.getName();
    }

    public static ConfigurationSerializable deserializeObject(Map<String, ?> args)
    {
        Class<? extends ConfigurationSerializable> clazz = _aliases.get(String.valueOf(args.get(SERIALIZED_TYPE_KEY)));
        if (clazz == null)
            throw new IllegalArgumentException("No class is registered for the alias " + args.get(SERIALIZED_TYPE_KEY));
        try
        {
            return (ConfigurationSerializable) clazz.getMethod("deserialize", Map.class).invoke(null, args);
        }
        catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e)
        {
            throw new IllegalArgumentException("Could not deserialize " + clazz.getName(), e);
        }
    }
}
