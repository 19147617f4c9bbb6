// Stand-in for the Bukkit API (no registry serves it here): a configuration held in memory, with defaults.
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection implements Configuration
{
    private Configuration _defaults;

    @Override
    public Configuration getDefaults()
    {
        return _defaults;
    }

    @Override
    public void setDefaults(Configuration defaults)
    {
        _defaults = defaults;
    }
}
