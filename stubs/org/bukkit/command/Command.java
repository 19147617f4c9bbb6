// Stand-in for the Bukkit API (no registry serves it here): a command that plugin.yml names, as the server hands it
// to the plug-in.
package org.bukkit.command;

public abstract class Command
{
}
