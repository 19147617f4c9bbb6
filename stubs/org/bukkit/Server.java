// Stand-in for the Bukkit API (no registry serves it here): only the members that the plug-in calls.
package org.bukkit;

import java.util.List;

import org.bukkit.scheduler.BukkitScheduler;

public interface Server
{
    World getWorld(String name);

    List<World> getWorlds();

    BukkitScheduler getScheduler();
}
