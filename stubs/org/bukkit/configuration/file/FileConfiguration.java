// Stand-in for the Bukkit API (no registry serves it here): a configuration kept in a file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.MemoryConfiguration;

public abstract class FileConfiguration extends MemoryConfiguration
{
    private final FileConfigurationOptions _options = new FileConfigurationOptions();

    public FileConfigurationOptions options()
    {
        return _options;
    }

    /**
     * A null file throws NullPointerException here, not Bukkit's IllegalArgumentException.
     */
    public void save(File file) throws IOException
    {
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();
        Files.write(file.toPath(), saveToString().getBytes(StandardCharsets.UTF_8));
    }

    public abstract String saveToString();
}
