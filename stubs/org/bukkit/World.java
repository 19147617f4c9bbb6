// Stand-in for the Bukkit API (no registry serves it here): only the members that the plug-in calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.block.Block;

public interface World
{
    UUID getUID();

    String getName();

    Block getBlockAt(int x, int y, int z);

    // The y of the column's highest non-air block.
    int getHighestBlockYAt(int x, int z);

    int getMaxHeight();

    long getSeed();
}
