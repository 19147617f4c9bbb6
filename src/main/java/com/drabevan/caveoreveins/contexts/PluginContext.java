/*
 * Holds the state that all requests share: the plug-in, the log level, the area size in chunks,
 * the tick budget, the Definitions section and a map from world names to child configurations.
 * readSettings loads the root values and the Definitions section of definitions.yml in the data
 * folder, then walks the child configurations recursively. getWorldConfiguration picks a world's
 * child, or else the root. Until readSettings runs, logging uses Info and the numeric settings are
 * zero.
 */
package com.drabevan.caveoreveins.contexts;

import com.drabevan.caveoreveins.utils.LoggerLevel;

import java.io.File;
import java.util.HashMap;

import org.bukkit.World;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/*
 * What all requests of the plug-in share: the plug-in, its logging and its settings. It exists before the
 * configuration is upgraded, and reads the settings after
 */
public class PluginContext
{
    private JavaPlugin _plugin;
    private LoggerLevel _loggerLevel = LoggerLevel.Info;
    private int _areaLengthChunks;
    private int _areaWidthChunks;
    private long _processingTimePerTickMillis;
    private ConfigurationSection _definitions;
    private HashMap<String, ConfigurationSection> _worldConfigurations = new HashMap<>();

    public PluginContext(JavaPlugin plugin)
    {
        _plugin = plugin;
    }

    public void readSettings()
    {
        Configuration rootConfiguration = _plugin.getConfig();
        // valueOf throws when the level name is missing or unknown.
        _loggerLevel = LoggerLevel.valueOf(rootConfiguration.getString("Plugin.logLevel"));
        _areaLengthChunks = rootConfiguration.getInt("Plugin.areaLengthChunks");
        _areaWidthChunks = rootConfiguration.getInt("Plugin.areaWidthChunks");
        _processingTimePerTickMillis = rootConfiguration.getInt("Plugin.processingTimePerTickMillis");
        _definitions = YamlConfiguration.loadConfiguration(getDefinitionsConfigFile()).getConfigurationSection("Definitions");

        // Cleared so that a repeated read drops worlds that no child names any more.
        _worldConfigurations.clear();
        readChildConfigurations(rootConfiguration, rootConfiguration);
    }

    // A child configuration holds the settings of the worlds that it names; the settings it lacks come from the root.
    private void readChildConfigurations(Configuration rootConfiguration, ConfigurationSection parentConfiguration)
    {
        if (!parentConfiguration.isSet("Plugin.childConfigurations"))
            return;

        for (String childConfigName : parentConfiguration.getStringList("Plugin.childConfigurations"))
        {
            YamlConfiguration childConfiguration = YamlConfiguration.loadConfiguration(new File(_plugin.getDataFolder(), childConfigName));
            childConfiguration.setDefaults(rootConfiguration);
            for (String worldName : childConfiguration.getStringList("Plugin.worldConstraints"))
            {
                // When two children name the same world, the one read later wins. Children are
                // read depth first, so a grandchild is read before its parent's next sibling.
                _worldConfigurations.put(worldName, childConfiguration);
            }
            readChildConfigurations(rootConfiguration, childConfiguration);
        }
    }

    public JavaPlugin getPlugin()
    {
        return _plugin;
    }

    public File getDefinitionsConfigFile()
    {
        return new File(_plugin.getDataFolder(), "definitions.yml");
    }

    /*
     * The Definitions section of the definitions file
     */
    public ConfigurationSection getDefinitions()
    {
        return _definitions;
    }

    public ConfigurationSection getWorldConfiguration(World world)
    {
        ConfigurationSection childConfiguration = _worldConfigurations.get(world.getName());
        return childConfiguration != null ? childConfiguration : _plugin.getConfig();
    }

    public int getAreaLengthChunks()
    {
        return _areaLengthChunks;
    }

    public int getAreaWidthChunks()
    {
        return _areaWidthChunks;
    }

    public long getProcessingTimePerTickMillis()
    {
        return _processingTimePerTickMillis;
    }

    /*
     * Logs the message when the configured level matches it; the format is only applied when arguments are given
     */
    public void logMessage(LoggerLevel level, String format, Object... args)
    {
        // Filtered messages are never formatted.
        if (!_loggerLevel.matches(level))
            return;

        // Without arguments the text is logged as is, so a "%" in it is not taken as a format
        // specifier.
        String message = args.length > 0 ? String.format(format, args) : format;
        // Only Error goes to severe; every other level is logged as info.
        if (level == LoggerLevel.Error)
            _plugin.getLogger().severe(message);
        else
            _plugin.getLogger().info(message);
    }
}
