package com.drabevan.caveoreveins;

import com.drabevan.caveoreveins.contexts.PluginContext;
import com.drabevan.caveoreveins.contexts.PluginRequestContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.standin.StandInServer;

/*
 * The plug-in as the stand-in server loads it, in a folder of the test's; request contexts are built as the plug-in builds them
 */
public class TestServer
{
    public final StandInServer server;
    private final File _dataFolder;
    private final ByteArrayOutputStream _output = new ByteArrayOutputStream();

    public TestServer(File folder)
    {
        // Everything the server prints goes to the buffer, flushed on each write.
        server = new StandInServer(folder, new PrintStream(_output, true, StandardCharsets.UTF_8));
        // The plug-in's data folder inside the test's server folder.
        _dataFolder = new File(folder, "plugins/CaveOreVeins");
    }

    // Writes config.yml: the bundled one, logging at Debug, with the given OreSpawner settings (YAML) in place of its own.
    public TestServer withOreSpawner(String oreSpawnerYaml) throws IOException
    {
        try (Reader bundled = new InputStreamReader(getClass().getClassLoader().getResourceAsStream("config.yml"), StandardCharsets.UTF_8))
        {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(bundled);
            config.set("Plugin.logLevel", "Debug");
            YamlConfiguration overrides = YamlConfiguration.loadConfiguration(new StringReader(oreSpawnerYaml));
            // Only top-level keys are read. Each one replaces the whole setting of that name under
            // OreSpawner.
            for (String key : overrides.getKeys(false))
                config.set("OreSpawner." + key, overrides.get(key));
            config.save(dataFile("config.yml"));
        }
        return this;
    }

    public TestServer start()
    {
        server.start();
        return this;
    }

    // Runs console lines, each followed by a tick, then ticks until no task is left; returns what the server printed.
    public String run(String... lines)
    {
        // Output printed before these lines is left out of the result.
        int start = _output.size();
        for (String line : lines)
        {
            server.execute(line);
            // Each line gets one tick before the next line runs.
            server.tick();
        }
        server.tickUntilIdle();
        return output().substring(start);
    }

    public String output()
    {
        return _output.toString(StandardCharsets.UTF_8);
    }

    public File dataFile(String name)
    {
        return new File(_dataFolder, name);
    }

    public PluginContext pluginContext()
    {
        // A separate context with its own reading of the settings, apart from the plug-in's.
        PluginContext context = new PluginContext(server.getPlugin());
        context.readSettings();
        return context;
    }

    public PluginRequestContext request(String worldName)
    {
        // The request is for area 0,0, with a sender that discards its messages.
        return new PluginRequestContext(pluginContext(), server.getWorld(worldName), 0, 0, PluginCommand.Spawn, message -> {});
    }

    public int count(String worldName, Material material, int x1, int y1, int z1, int x2, int y2, int z2)
    {
        World world = server.getWorld(worldName);
        int count = 0;
        // Both bounds are inclusive: 0 to 31 covers 32 blocks on each axis.
        for (int x = x1; x <= x2; x++)
            for (int y = y1; y <= y2; y++)
                for (int z = z1; z <= z2; z++)
                    if (world.getBlockAt(x, y, z).getType() == material)
                        count++;
        return count;
    }
}
