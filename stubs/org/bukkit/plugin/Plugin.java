// Stand-in for the Bukkit API (no registry serves it here): a plug-in, as the scheduler takes it.
package org.bukkit.plugin;

public interface Plugin
{
}
