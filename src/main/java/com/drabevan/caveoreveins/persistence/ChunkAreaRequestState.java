/*
 * Keeps one chunk area's coordinates, processed flag and command as a Bukkit
 * configuration-serializable record under the alias "request". serialize writes a map that the map
 * constructor or deserialize reads back. The context is never written to that map, so it must be
 * supplied again through setContext after loading. Equality and hashing look only at the
 * coordinates, so a set keeps one state per area.
 */
package com.drabevan.caveoreveins.persistence;

import com.drabevan.caveoreveins.PluginCommand;
import com.drabevan.caveoreveins.contexts.PluginContext;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.SerializableAs;

@SerializableAs("request")
public class ChunkAreaRequestState implements ConfigurationSerializable {

    private int _chunkAreaX;
    private int _chunkAreaZ;
    private boolean _processed;
    private PluginCommand _command;
    private PluginContext _context;

    /**
     * The processed flag starts false and the command null, so a command must be set before
     * serialize is called.
     */
    public ChunkAreaRequestState(int chunkX, int chunkZ) {
        _chunkAreaX = chunkX;
        _chunkAreaZ = chunkZ;
    }

    /**
     * Each key must be present, since unboxing a missing value throws, and the command string must
     * match a PluginCommand constant or valueOf throws.
     */
    public ChunkAreaRequestState(Map<String, Object> map) {
        _chunkAreaX = (int) map.get("chunkAreaX");
        _chunkAreaZ = (int) map.get("chunkAreaZ");
        _processed = (boolean) map.get("processed");
        _command = PluginCommand.valueOf((String) map.get("command"));
    }

    public void setContext(PluginContext context) {
        _context = context;
    }

    public int getChunkAreaX() {
        return _chunkAreaX;
    }

    public int getChunkAreaZ() {
        return _chunkAreaZ;
    }

    public void setProcessed(boolean processed) {
        _processed = processed;
    }

    public PluginCommand getCommand() {
        return _command;
    }

    public void setCommand(PluginCommand command) {
        _command = command;
    }

    public boolean isProcessed() {
        return _processed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChunkAreaRequestState that = (ChunkAreaRequestState) o;

        if (_chunkAreaX != that._chunkAreaX) return false;
        if (_chunkAreaZ != that._chunkAreaZ) return false;


        return true;
    }

    @Override
    public int hashCode() {
        int result = _chunkAreaX;
        // For area (2, 3) the hash is 31 * 2 + 3 = 65.
        result = 31 * result + _chunkAreaZ;
        return result;
    }


    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new HashMap<>();
        map.put("chunkAreaX", _chunkAreaX);
        map.put("chunkAreaZ", _chunkAreaZ);
        map.put("processed", _processed);
        // Stores the enum's string form so that valueOf in the map constructor can restore it.
        map.put("command", _command.toString());

        return map;
    }

    public static ChunkAreaRequestState deserialize(Map<String, Object> map) {
        return new ChunkAreaRequestState(map);
    }
}
