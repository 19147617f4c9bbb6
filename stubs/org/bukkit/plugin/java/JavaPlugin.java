// Stand-in for the Bukkit API (no registry serves it here): the base of a plug-in, with the members that the plug-in
// and the stand-in server call. Its resources are read from the classpath that loaded it.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin
{
    private Server _server;
    private PluginDescriptionFile _description;
    private File _dataFolder;
    private Logger _logger;
    private FileConfiguration _config;

    // Called by the server that loads the plug-in, before onEnable.
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, Logger logger)
    {
        _server = server;
        _description = description;
        _dataFolder = dataFolder;
        _logger = logger;
    }

    public Server getServer() { return _server; }
    public PluginDescriptionFile getDescription() { return _description; }
    public File getDataFolder() { return _dataFolder; }
    public Logger getLogger() { return _logger; }

    // config.yml of the data folder, with the bundled config.yml as its defaults.
    public FileConfiguration getConfig()
    {
        if (_config == null)
        {
            _config = YamlConfiguration.loadConfiguration(new File(_dataFolder, "config.yml"));
            InputStream defaults = getResource("config.yml");
            if (defaults != null)
                _config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
        return _config;
    }

    public void saveConfig()
    {
        try
        {
            getConfig().save(new File(_dataFolder, "config.yml"));
        }
        catch (IOException e)
        {
            _logger.severe("Could not save config.yml: " + e);
        }
    }

    public void saveDefaultConfig()
    {
        if (!new File(_dataFolder, "config.yml").exists())
            saveResource("config.yml", false);
    }

    public void saveResource(String resourcePath, boolean replace)
    {
        // The path is used as given; Bukkit first rejects an empty path and turns backslashes into
        // slashes.
        InputStream resource = getResource(resourcePath);
        if (resource == null)
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");

        File outFile = new File(_dataFolder, resourcePath);
        try (resource)
        {
            outFile.getParentFile().mkdirs();
            // An existing file is kept without a message when replace is false; Bukkit logs a
            // warning that it already exists.
            if (replace || !outFile.exists())
                Files.copy(resource, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            _logger.severe("Could not save " + outFile + ": " + e);
        }
    }

    public InputStream getResource(String filename)
    {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    public void onEnable() {}

    public void onDisable() {}

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
    {
        return false;
    }
}
