// Stand-in for the Bukkit API (no registry serves it here): what a plug-in's plugin.yml says of it.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile
{
    private final String _name;
    private final String _version;
    private final String _main;
    private final Map<String, Map<String, Object>> _commands;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream)
    {
        Map<String, Object> values = new Yaml().load(stream);
        // A missing key gives the string "null" here; Bukkit throws InvalidDescriptionException
        // when name, version or main is missing.
        _name = String.valueOf(values.get("name"));
        _version = String.valueOf(values.get("version"));
        _main = String.valueOf(values.get("main"));
        _commands = values.get("commands") instanceof Map ?
                (Map<String, Map<String, Object>>) values.get("commands") : new LinkedHashMap<>();
    }

    public String getName() { return _name; }
    public String getVersion() { return _version; }
    public String getMain() { return _main; }
    public Map<String, Map<String, Object>> getCommands() { return _commands; }
}
