/*
 * Runs the plug-in's command and works through the area requests it queues, one request at a time.
 * Enabling upgrades the configuration, reads the settings and builds the storage manager. A spawn
 * or requeue reserves its area in storage, then adds a request to _queuedRequests. A timer, held
 * in _requestsTask, then runs the head request a slice per tick, finding caves first and then
 * analysing ore veins. The timer is created with the first queued request and cancelled once the
 * queue is empty.
 */
package com.drabevan.caveoreveins;

import com.drabevan.caveoreveins.contexts.ConfigurationValidator;
import com.drabevan.caveoreveins.contexts.OperationalStage;
import com.drabevan.caveoreveins.contexts.PluginContext;
import com.drabevan.caveoreveins.contexts.PluginRequestContext;
import com.drabevan.caveoreveins.persistence.ChunkAreaRequestState;
import com.drabevan.caveoreveins.persistence.ChunkAreaRequestStateStorageManager;
import com.drabevan.caveoreveins.persistence.ChunkAreaRequestStateStorageManager.AreaRequestProcessingRecommendation;
import com.drabevan.caveoreveins.persistence.ChunkAreaRequestStateStorageManager.AreaRequestReservationFilter;
import com.drabevan.caveoreveins.utils.LoggerLevel;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * The plug-in: upgrades its configuration, takes its commands and runs the queued area requests a slice per tick.
 */
public class CaveOreVeinsPlugin extends JavaPlugin
{
    private static final String USAGE = "Usage: /caveoreveins spawn <world> <areaX> <areaZ> | clear [world] | clearpending [world] | requeue <world>";

    private PluginContext _context;
    private ChunkAreaRequestStateStorageManager _storageManager;
    private LinkedList<PluginRequestContext> _queuedRequests = new LinkedList<>();
    private BukkitTask _requestsTask;

    @Override
    public void onEnable()
    {
        // The context goes to the upgrade first, and readSettings runs only after it, so the
        // settings come from the upgraded configuration.
        _context = new PluginContext(this);
        saveDefaultConfig();
        try
        {
            ConfigurationValidator.upgradeRootConfiguration(_context, getConfig());
        }
        catch (IOException e)
        {
            // Enabling stops here rather than going on with a configuration that could not be
            // upgraded.
            throw new IllegalStateException("The configuration could not be upgraded", e);
        }
        _context.readSettings();
        _storageManager = new ChunkAreaRequestStateStorageManager(_context);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
    {
        PluginCommand pluginCommand = null;
        // Names match without regard to case, so "clearpending" selects ClearPending.
        for (PluginCommand candidate : PluginCommand.values())
        {
            if (args.length > 0 && candidate.name().equalsIgnoreCase(args[0]))
                pluginCommand = candidate;
        }
        // The second argument is always taken as a world name, so an unknown name gives the usage
        // message even for clear, where the world is optional.
        World world = args.length > 1 ? getServer().getWorld(args[1]) : null;
        if (pluginCommand == null || (args.length > 1 && world == null))
        {
            sender.sendMessage(USAGE);
            return true;
        }

        // Without a world, clear and clearpending act on every world the server returns.
        List<World> worlds = world != null ? Collections.singletonList(world) : getServer().getWorlds();
        switch (pluginCommand)
        {
            case Spawn:
                // A spawn needs exactly four arguments with signed whole numbers, as in "spawn
                // world 3 -2"; four arguments also mean the world was found.
                if (args.length != 4 || !args[2].matches("-?\\d+") || !args[3].matches("-?\\d+"))
                    sender.sendMessage(USAGE);
                else
                    queueRequest(sender, world, Integer.parseInt(args[2]), Integer.parseInt(args[3]), pluginCommand);
                break;

            case Clear:
                for (World clearedWorld : worlds)
                {
                    _storageManager.clearAreaState(clearedWorld);
                    sender.sendMessage("Cleared the area states of " + clearedWorld.getName());
                }
                break;

            case ClearPending:
                for (World clearedWorld : worlds)
                {
                    int cleared = _storageManager.clearPendingAreaRequests(clearedWorld).size();
                    sender.sendMessage("Cleared " + cleared + " pending area requests of " + clearedWorld.getName());
                }
                break;

            case Requeue:
                if (world == null)
                {
                    sender.sendMessage(USAGE);
                    break;
                }
                // The pending requests are removed from storage before queueRequest reserves each
                // area again with its stored command.
                for (ChunkAreaRequestState state : _storageManager.clearPendingAreaRequests(world))
                {
                    queueRequest(sender, world, state.getChunkAreaX(), state.getChunkAreaZ(), state.getCommand());
                }
                break;
        }
        return true;
    }

    private void queueRequest(CommandSender sender, World world, int chunkAreaX, int chunkAreaZ, PluginCommand command)
    {
        PluginRequestContext request = new PluginRequestContext(_context, world, chunkAreaX, chunkAreaZ, command, sender);
        String area = String.format("Area %d,%d of %s", chunkAreaX, chunkAreaZ, world.getName());
        // Any recommendation other than Proceed leaves the request unqueued.
        if (_storageManager.reserveAreaRequest(request, AreaRequestReservationFilter.NoPendingOperation) != AreaRequestProcessingRecommendation.Proceed)
        {
            sender.sendMessage(area + " is busy with another request, try again later");
            return;
        }

        // FindCaves makes the first tick run the cave finder.
        request.setStage(OperationalStage.FindCaves);
        _queuedRequests.add(request);
        sender.sendMessage(area + " is queued");
        // Only one timer exists at a time; it first runs one tick later and then every tick.
        if (_requestsTask == null)
            _requestsTask = getServer().getScheduler().runTaskTimer(this, this::processQueuedRequests, 1, 1);
    }

    // Runs a slice of the first queued request: its caves are found, then its ore veins analysed.
    private void processQueuedRequests()
    {
        // Only the head request advances each tick. The queue is never empty here, because the
        // timer is cancelled as soon as it empties.
        PluginRequestContext request = _queuedRequests.getFirst();
        String area = String.format("area %d,%d of %s", request.getChunkAreaX(), request.getChunkAreaZ(), request.getWorld().getName());
        // The operations check this budget through haveAllowedProcessingTime, so each tick does a
        // bounded slice.
        request.resetAllowedProcessingTime();
        try
        {
            if (request.getStage() == OperationalStage.FindCaves)
            {
                // With create set, a request keeps the same operation, so a finder that ran out of
                // time goes on next tick from where it stopped.
                if (request.getCaveFinderOperation(true).findCaves())
                    request.setStage(OperationalStage.AnalyseOreVeins);
            }
            else if (request.getOreVeinAnalyserOperation(true).analyseOreVeins())
            {
                // The request leaves the queue only once it is marked as processed.
                _storageManager.markAreaRequestAsProcessed(request);
                _queuedRequests.removeFirst();
                request.getCommandSender().sendMessage("Ore veins spawned in " + area);
            }
        }
        catch (RuntimeException e)
        {
            _context.logMessage(LoggerLevel.Error, "The request on %s failed: %s", area, e);
            // A failed request is dropped and its marked state deleted, so the queue moves on to
            // the next request.
            _storageManager.deleteMarkedAreaRequestState(request);
            _queuedRequests.removeFirst();
            request.getCommandSender().sendMessage("Ore veins could not be spawned in " + area);
        }

        if (_queuedRequests.isEmpty())
        {
            // Setting the field to null lets the next queueRequest start a new timer.
            _requestsTask.cancel();
            _requestsTask = null;
        }
    }
}
