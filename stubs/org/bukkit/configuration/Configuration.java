// Stand-in for the Bukkit API (no registry serves it here): only the members that the plug-in calls.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection
{
    Configuration getDefaults();

    void setDefaults(Configuration defaults);
}
