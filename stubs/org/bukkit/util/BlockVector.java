// Stand-in for the Bukkit API (no registry serves it here): a vector of block coordinates.
package org.bukkit.util;

public class BlockVector extends Vector
{
    public BlockVector(double x, double y, double z)
    {
        super(x, y, z);
    }
}
