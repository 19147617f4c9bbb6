// Stand-in for the Bukkit API (no registry serves it here): only the members that the plug-in calls.
package org.bukkit.block;

import org.bukkit.Material;

public interface Block
{
    Material getType();

    void setType(Material type);
}
