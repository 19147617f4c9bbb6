// Stand-in for the Bukkit API (no registry serves it here): a section of a configuration, addressed by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection
{
    private final Map<String, Object> _map = new LinkedHashMap<>();
    private final Configuration _root;
    private final String _path;

    protected MemorySection()
    {
        _root = (Configuration) this;
        _path = "";
    }

    private MemorySection(MemorySection parent, String key)
    {
        _root = parent._root;
        _path = parent._path.isEmpty() ? key : parent._path + "." + key;
    }

    @Override
    public Set<String> getKeys(boolean deep)
    {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : _map.entrySet())
        {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection)
                for (String childKey : ((ConfigurationSection) entry.getValue()).getKeys(true))
                    keys.add(entry.getKey() + "." + childKey);
        }
        return keys;
    }

    @Override
    public Object get(String path)
    {
        Configuration defaults = _root.getDefaults();
        return get(path, defaults == null ? null : defaults.get(_path.isEmpty() ? path : _path + "." + path));
    }

    @Override
    public Object get(String path, Object def)
    {
        // An empty path reads the key "" of this section, where Bukkit returns the section itself.
        int dot = path.indexOf('.');
        if (dot < 0)
            return _map.getOrDefault(path, def);
        Object child = _map.get(path.substring(0, dot));
        return child instanceof ConfigurationSection ? ((ConfigurationSection) child).get(path.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String path, Object value)
    {
        int dot = path.indexOf('.');
        if (dot >= 0)
            childSection(path.substring(0, dot)).set(path.substring(dot + 1), value);
        else if (value == null)
            _map.remove(path);
        else if (value instanceof ConfigurationSection)
        {
            // A section value is copied into a new section here, and a map value below is turned
            // into one; Bukkit stores either value as given.
            ConfigurationSection source = (ConfigurationSection) value;
            ConfigurationSection copy = createSection(path);
            for (String key : source.getKeys(false))
                copy.set(key, source.get(key, null));
        }
        else if (value instanceof Map)
        {
            ConfigurationSection copy = createSection(path);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                copy.set(String.valueOf(entry.getKey()), entry.getValue());
        }
        else
            _map.put(path, value);
    }

    @Override
    public boolean isSet(String path)
    {
        // Only this configuration's own values count here; Bukkit's isSet also counts the defaults
        // when copyDefaults is on.
        return get(path, null) != null;
    }

    @Override
    public boolean contains(String path)
    {
        return get(path) != null;
    }

    @Override
    public String getString(String path)
    {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    @Override
    public int getInt(String path)
    {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    @Override
    public double getDouble(String path)
    {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    @Override
    public boolean getBoolean(String path)
    {
        return Boolean.TRUE.equals(get(path));
    }

    @Override
    public List<String> getStringList(String path)
    {
        // Every item is added through String.valueOf, null and maps included; Bukkit keeps only
        // strings and primitive wrapper values.
        List<String> strings = new ArrayList<>();
        if (get(path) instanceof List)
            for (Object value : (List<?>) get(path))
                strings.add(String.valueOf(value));
        return strings;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path)
    {
        Object value = get(path, null);
        if (value != null)
            return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
        // only the defaults hold it: give this configuration a section of its own that reads them.
        return get(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public ConfigurationSection createSection(String path)
    {
        int dot = path.indexOf('.');
        if (dot >= 0)
            return childSection(path.substring(0, dot)).createSection(path.substring(dot + 1));
        MemorySection section = new MemorySection(this, path);
        _map.put(path, section);
        return section;
    }

    private ConfigurationSection childSection(String key)
    {
        return _map.get(key) instanceof ConfigurationSection ? (ConfigurationSection) _map.get(key) : createSection(key);
    }
}
