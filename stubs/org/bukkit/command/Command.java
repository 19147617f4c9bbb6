// Stand-in for the Bukkit API (no registry serves it here): a command that plugin.yml names.
package org.bukkit.command;

public abstract class Command
{
    private final String _name;

    protected Command(String name)
    {
        _name = name;
    }

    public String getName()
    {
        return _name;
    }
}
