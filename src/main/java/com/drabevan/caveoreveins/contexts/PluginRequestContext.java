package com.drabevan.caveoreveins.contexts;

import com.drabevan.caveoreveins.PluginCommand;
import com.drabevan.caveoreveins.operations.CaveFinderOperation;
import com.drabevan.caveoreveins.operations.OreVeinAnalyserOperation;

import org.bukkit.World;
import org.bukkit.command.CommandSender;

/*
 * A request made by a command of the plug-in, with its stage and its operations
 */
public class PluginRequestContext extends BasicRequestContext
{
    private PluginCommand _pluginCommand;
    private CommandSender _commandSender;
    private OperationalStage _stage = OperationalStage.Idle;
    private CaveFinderOperation _caveFinderOperation;
    private OreVeinAnalyserOperation _oreVeinAnalyserOperation;

    public PluginRequestContext(PluginContext pluginContext, World world, int chunkAreaX, int chunkAreaZ,
                                PluginCommand pluginCommand, CommandSender commandSender)
    {
        super(pluginContext, world, chunkAreaX, chunkAreaZ);
        _pluginCommand = pluginCommand;
        _commandSender = commandSender;
    }

    public PluginCommand getPluginCommand()
    {
        return _pluginCommand;
    }

    public CommandSender getCommandSender()
    {
        return _commandSender;
    }

    public OperationalStage getStage()
    {
        return _stage;
    }

    public void setStage(OperationalStage stage)
    {
        _stage = stage;
    }

    /*
     * The cave finder of the request's area; create: make it when the request has none yet
     */
    public CaveFinderOperation getCaveFinderOperation(boolean create)
    {
        if (_caveFinderOperation == null && create)
            _caveFinderOperation = new CaveFinderOperation(this);
        return _caveFinderOperation;
    }

    /*
     * The ore vein analyser of the request, which needs the cave finder to have run; create: make it when the
     * request has none yet
     */
    public OreVeinAnalyserOperation getOreVeinAnalyserOperation(boolean create)
    {
        if (_oreVeinAnalyserOperation == null && create)
            _oreVeinAnalyserOperation = new OreVeinAnalyserOperation(this);
        return _oreVeinAnalyserOperation;
    }
}
