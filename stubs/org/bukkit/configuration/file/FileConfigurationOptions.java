// Stand-in for the Bukkit API (no registry serves it here): only the members that the plug-in calls.
package org.bukkit.configuration.file;

public class FileConfigurationOptions
{
    private boolean _copyDefaults;

    public boolean copyDefaults()
    {
        return _copyDefaults;
    }

    // When on, saving writes the keys of the defaults too.
    public FileConfigurationOptions copyDefaults(boolean value)
    {
        _copyDefaults = value;
        return this;
    }
}
