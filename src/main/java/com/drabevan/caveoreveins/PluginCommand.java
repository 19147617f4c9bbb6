package com.drabevan.caveoreveins;

/**
 * The sub commands of the plug-in's command; a request state stores the command that ran on an area by its name.
 */
public enum PluginCommand {
    Spawn,
    Clear,
    ClearPending,
    Requeue
}
