// Stand-in for the Bukkit API (no registry serves it here): a configuration read and written as YAML by snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration
{
    @Override
    public String saveToString()
    {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // An empty configuration comes out as snakeyaml's "{}" here, where Bukkit writes an empty
        // string; no header or comments are written either.
        return new Yaml(options).dump(toPlain(this, options().copyDefaults() ? getDefaults() : null));
    }

    // A missing file gives an empty configuration; a malformed one too, with an error logged.
    public static YamlConfiguration loadConfiguration(File file)
    {
        YamlConfiguration configuration = new YamlConfiguration();
        if (file.exists())
        {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8))
            {
                return loadConfiguration(reader);
            }
            catch (IOException e)
            {
                Logger.getLogger("Bukkit").severe("Cannot load " + file + ": " + e);
            }
        }
        return configuration;
    }

    public static YamlConfiguration loadConfiguration(Reader reader)
    {
        YamlConfiguration configuration = new YamlConfiguration();
        try
        {
            Object values = new Yaml().load(reader);
            if (values instanceof Map)
                readSection(configuration, (Map<?, ?>) values);
            else if (values != null)
                Logger.getLogger("Bukkit").severe("Cannot load the configuration: its top level is not a map");
        }
        catch (YAMLException e)
        {
            Logger.getLogger("Bukkit").severe("Cannot load the configuration: " + e.getMessage());
        }
        return configuration;
    }

    private static void readSection(ConfigurationSection section, Map<?, ?> values)
    {
        for (Map.Entry<?, ?> entry : values.entrySet())
        {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map && !((Map<?, ?>) entry.getValue()).containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY))
                readSection(section.createSection(key), (Map<?, ?>) entry.getValue());
            else
                section.set(key, toObject(entry.getValue()));
        }
    }

    // Maps tagged with an alias become their objects again, inner ones first.
    private static Object toObject(Object value)
    {
        if (value instanceof List)
        {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value)
                list.add(toObject(item));
            return list;
        }
        if (value instanceof Map)
        {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                map.put(String.valueOf(entry.getKey()), toObject(entry.getValue()));
            // An alias with no registered class throws an IllegalArgumentException that leaves
            // loadConfiguration uncaught, as only YAMLException is caught there; Bukkit's loader
            // turns it into a logged load error.
            return map.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY) ? ConfigurationSerialization.deserializeObject(map) : map;
        }
        return value;
    }

    // Sections and serializable objects become maps that snakeyaml writes; the defaults' keys come first when given.
    private static Object toPlain(Object value, Object defaults)
    {
        if (value instanceof ConfigurationSection || value == null && defaults instanceof ConfigurationSection)
        {
            Map<String, Object> map = new LinkedHashMap<>();
            if (defaults instanceof ConfigurationSection)
                for (String key : ((ConfigurationSection) defaults).getKeys(false))
                    map.put(key, toPlain(null, ((ConfigurationSection) defaults).get(key, null)));
            if (value != null)
                for (String key : ((ConfigurationSection) value).getKeys(false))
                    map.put(key, toPlain(((ConfigurationSection) value).get(key, null), defaults instanceof ConfigurationSection ?
                            ((ConfigurationSection) defaults).get(key, null) : null));
            return map;
        }
        if (value == null)
            return defaults == null ? null : toPlain(defaults, null);
        if (value instanceof ConfigurationSerializable)
        {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY,
                    ConfigurationSerialization.getAlias(((ConfigurationSerializable) value).getClass()));
            map.putAll(((ConfigurationSerializable) value).serialize());
            return toPlain(map, null);
        }
        if (value instanceof Object[])
            value = Arrays.asList((Object[]) value);
        if (value instanceof Collection)
        {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value)
                list.add(toPlain(item, null));
            return list;
        }
        if (value instanceof Map)
        {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                map.put(String.valueOf(entry.getKey()), toPlain(entry.getValue(), null));
            return map;
        }
        return value;
    }
}
