// Stand-in for the Bukkit API (no registry serves it here): only the materials that the bundled settings and tests name.
package org.bukkit;

public enum Material
{
    AIR,
    STONE,
    DIRT,
    GRAVEL,
    WATER,
    LAVA,
    NETHERRACK,
    COAL_ORE,
    IRON_ORE,
    GOLD_ORE,
    NETHER_QUARTZ_ORE
}
