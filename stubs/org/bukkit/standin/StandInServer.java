/*
 * Stand-in server: NOT a Minecraft server. No Minecraft server can be had here, so this plain host does the
 * part of one that the plug-in needs and no more. It takes a server folder, creates the worlds "world" and
 * "world_nether" (all air, fixed seeds, not saved), loads the plug-in that plugin.yml on the classpath names with
 * the data folder plugins/<name>, and enables it. It then reads console lines:
 *   fill x1 y1 z1 x2 y2 z2 MATERIAL [world]   as Minecraft's /fill, in "world" unless named
 *   stop                               disables the plug-in at once and ends
 *   <command> args...                  a command that plugin.yml names, handed to the plug-in
 * Each line is followed by one tick of the scheduled tasks; ticks run back to back, without waiting. At the end of
 * its input it ticks on until no task is left, then disables the plug-in.
 *
 * Usage: java -cp "target/classes:target/lib/*" org.bukkit.standin.StandInServer [server folder]
 */
package org.bukkit.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInServer implements Server, BukkitScheduler
{
    private final File _folder;
    private final PrintStream _out;
    private final Map<String, World> _worlds = new LinkedHashMap<>();
    private final List<Task> _tasks = new ArrayList<>();
    private final CommandSender _console;
    private PluginDescriptionFile _description;
    private JavaPlugin _plugin;
    private boolean _pluginEnabled;
    private long _currentTick;

    public StandInServer(File folder, PrintStream out)
    {
        _folder = folder;
        _out = out;
        _console = message -> _out.println(message);
        _worlds.put("world", new StandInWorld("world", 8071L));
        _worlds.put("world_nether", new StandInWorld("world_nether", 4135L));
    }

    public static void main(String[] args) throws IOException
    {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "server"), System.out);
        server.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null && server.execute(line))
            server.tick();
        if (line == null)
            server.tickUntilIdle();
        server.stop();
    }

    // Loads and enables the plug-in; an error thrown by onEnable leaves it disabled.
    public void start()
    {
        try (InputStream pluginYml = getClass().getClassLoader().getResourceAsStream("plugin.yml"))
        {
            _description = new PluginDescriptionFile(pluginYml);
            _plugin = (JavaPlugin) Class.forName(_description.getMain()).getDeclaredConstructor().newInstance();
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Could not load the plug-in that plugin.yml names", e);
        }

        Logger logger = Logger.getLogger(_description.getName());
        logger.setUseParentHandlers(false);
        for (Handler handler : logger.getHandlers())
            logger.removeHandler(handler);
        logger.addHandler(new Handler()
        {
            @Override
            public void publish(LogRecord record)
            {
                _out.println("[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + record.getMessage());
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });

        _plugin.init(this, _description, new File(new File(_folder, "plugins"), _description.getName()), logger);
        _out.println("Enabling " + _description.getName() + " v" + _description.getVersion());
        try
        {
            _plugin.onEnable();
            _pluginEnabled = true;
        }
        catch (Throwable e)
        {
            logger.severe("Error occurred while enabling " + _description.getName() + " (Is it up to date?): " + e);
        }
    }

    // Runs one console line; false for "stop".
    public boolean execute(String line)
    {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        if (words[0].equalsIgnoreCase("stop"))
            return false;
        if (words[0].equalsIgnoreCase("fill"))
            fill(words);
        else if (_pluginEnabled && _description.getCommands().containsKey(words[0].toLowerCase()))
        {
            try
            {
                // The value onCommand returns is dropped and plugin.yml aliases are not matched;
                // Bukkit sends the command's usage text from plugin.yml when it returns false, and
                // runs aliases too.
                _plugin.onCommand(_console, new Command() {}, words[0], Arrays.copyOfRange(words, 1, words.length));
            }
            catch (RuntimeException e)
            {
                _out.println("An internal error occurred while attempting to perform this command: " + e);
            }
        }
        else if (!words[0].isEmpty())
            _out.println("Unknown command. Type \"help\" for help.");
        return true;
    }

    private void fill(String[] words)
    {
        try
        {
            if (words.length != 8 && words.length != 9)
                throw new IllegalArgumentException("fill takes 7 or 8 arguments");
            int[] c = new int[6];
            for (int i = 0; i < 6; i++)
                c[i] = Integer.parseInt(words[i + 1]);
            Material material = Material.valueOf(words[7].toUpperCase());
            World world = _worlds.get(words.length == 9 ? words[8] : "world");
            if (world == null)
                throw new IllegalArgumentException("Unknown world " + words[8]);
            // count takes every position in the box, including any outside heights 0 to 255 that
            // setType drops, and no size limit applies; Minecraft's /fill counts only the blocks
            // it changed and refuses more than 32768.
            int count = 0;
            for (int x = Math.min(c[0], c[3]); x <= Math.max(c[0], c[3]); x++)
                for (int y = Math.min(c[1], c[4]); y <= Math.max(c[1], c[4]); y++)
                    for (int z = Math.min(c[2], c[5]); z <= Math.max(c[2], c[5]); z++, count++)
                        world.getBlockAt(x, y, z).setType(material);
            _out.println("Successfully filled " + count + " block(s)");
        }
        catch (IllegalArgumentException e)
        {
            _out.println("Usage: fill <x1> <y1> <z1> <x2> <y2> <z2> <material> [world]");
        }
    }

    public void tick()
    {
        _currentTick++;
        for (Task task : new ArrayList<>(_tasks))
        {
            if (task._cancelled || _currentTick < task._nextRun)
                continue;
            task._nextRun = _currentTick + task._period;
            try
            {
                task._runnable.run();
            }
            catch (Throwable e)
            {
                _out.println("[WARNING] A scheduled task generated an exception: " + e);
            }
        }
        _tasks.removeIf(task -> task._cancelled);
    }

    public void tickUntilIdle()
    {
        while (!_tasks.isEmpty())
            tick();
    }

    public void stop()
    {
        if (_pluginEnabled)
        {
            _out.println("Disabling " + _description.getName());
            // An exception from onDisable ends stop here with the flag still set; Bukkit catches
            // and logs it while disabling.
            _plugin.onDisable();
            _pluginEnabled = false;
        }
        _tasks.clear();
    }

    public JavaPlugin getPlugin()
    {
        return _plugin;
    }

    @Override
    public World getWorld(String name)
    {
        return _worlds.get(name);
    }

    @Override
    public List<World> getWorlds()
    {
        return new ArrayList<>(_worlds.values());
    }

    @Override
    public BukkitScheduler getScheduler()
    {
        return this;
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period)
    {
        Task task = new Task(runnable, _currentTick + Math.max(1, delay), Math.max(1, period));
        _tasks.add(task);
        return task;
    }

    private static class Task implements BukkitTask
    {
        private final Runnable _runnable;
        private final long _period;
        private long _nextRun;
        private boolean _cancelled;

        Task(Runnable runnable, long nextRun, long period)
        {
            _runnable = runnable;
            _nextRun = nextRun;
            _period = period;
        }

        @Override
        public void cancel()
        {
            _cancelled = true;
        }
    }

    // A world of air that keeps the blocks set in it, and each column's highest non-air block.
    private static class StandInWorld implements World
    {
        private static final int MAX_HEIGHT = 256;
        private final String _name;
        private final long _seed;
        private final Map<Long, Material> _blocks = new HashMap<>();
        private final Map<Long, Integer> _highestBlocks = new HashMap<>();

        StandInWorld(String name, long seed)
        {
            _name = name;
            _seed = seed;
        }

        private static long key(int x, int y, int z)
        {
            return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
        }

        /**
         * The UID comes from the name and is the same on every run; a Bukkit server keeps a random
         * one per world in the world's folder.
         */
        @Override public UUID getUID() { return UUID.nameUUIDFromBytes(_name.getBytes(StandardCharsets.UTF_8)); }
        @Override public String getName() { return _name; }
        @Override public int getMaxHeight() { return MAX_HEIGHT; }
        @Override public long getSeed() { return _seed; }

        @Override
        public int getHighestBlockYAt(int x, int z)
        {
            return _highestBlocks.getOrDefault(key(x, 0, z), 0);
        }

        @Override
        public Block getBlockAt(int x, int y, int z)
        {
            return new Block()
            {
                @Override
                public Material getType()
                {
                    return _blocks.getOrDefault(key(x, y, z), Material.AIR);
                }

                @Override
                public void setType(Material type)
                {
                    if (y < 0 || y >= MAX_HEIGHT)
                        return;
                    if (type == Material.AIR)
                        _blocks.remove(key(x, y, z));
                    else
                        _blocks.put(key(x, y, z), type);

                    int highest = getHighestBlockYAt(x, z);
                    if (type != Material.AIR && y > highest)
                        _highestBlocks.put(key(x, 0, z), y);
                    else if (type == Material.AIR && y == highest)
                    {
                        while (highest > 0 && !_blocks.containsKey(key(x, highest, z)))
                            highest--;
                        _highestBlocks.put(key(x, 0, z), highest);
                    }
                }
            };
        }
    }
}
