// Stand-in for the Bukkit API (no registry serves it here): only the members that the plug-in calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection
{
    Set<String> getKeys(boolean deep);

    // The value at a dotted path, from the defaults when this section does not set it.
    Object get(String path);

    // The value at a dotted path that this section sets, or def.
    Object get(String path, Object def);

    // null removes the path; a section or a map is stored as a section.
    void set(String path, Object value);

    boolean isSet(String path);

    boolean contains(String path);

    String getString(String path);

    int getInt(String path);

    double getDouble(String path);

    boolean getBoolean(String path);

    List<String> getStringList(String path);

    ConfigurationSection getConfigurationSection(String path);

    ConfigurationSection createSection(String path);
}
