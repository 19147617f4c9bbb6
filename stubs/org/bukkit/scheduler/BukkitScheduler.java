// Stand-in for the Bukkit API (no registry serves it here): only the members that the plug-in calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler
{
    // Runs the task on the server's thread after delay ticks, then every period ticks until it is cancelled.
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
