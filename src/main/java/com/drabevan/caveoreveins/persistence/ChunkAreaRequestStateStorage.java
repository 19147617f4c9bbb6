/*
 * Keeps one world's chunk-area request states, keyed by area X/Z, and stores them as YAML through
 * Bukkit's configuration serialization. load reads the world's file and hands the context to the
 * storage and to each state. It starts empty when there is no saved object, or when the saved area
 * size differs from the context's current size. save records the context, puts the object under
 * the "save" key and writes the file. serialize and the map constructor are inverses: requests are
 * written as an array and rebuilt into the keyed map.
 */
package com.drabevan.caveoreveins.persistence;

import com.drabevan.caveoreveins.contexts.PluginContext;
import com.drabevan.caveoreveins.utils.LoggerLevel;
import com.drabevan.caveoreveins.utils.Tuple2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.configuration.serialization.SerializableAs;
import org.bukkit.plugin.java.JavaPlugin;

@SerializableAs("area")
public class ChunkAreaRequestStateStorage implements ConfigurationSerializable {
    private int _autoChunkAreaLength;
    private int _autoChunkAreaWidth;
    private UUID _worldId;
    private String _worldName;
    /**
     * At most one state per (chunkAreaX, chunkAreaZ) key; putting a state with the same
     * coordinates replaces the earlier one.
     */
    private HashMap<Tuple2<Integer, Integer>, ChunkAreaRequestState> _chunkAreaRequestStates;
    /**
     * Null until save or load runs, so put before either of them gives the state a null context.
     */
    private PluginContext _context;

    static {
        // Runs when the class initialises, before the static load can call
        // worldConfig.get("save"). This lets YAML map the "area" and "request" aliases back to
        // these classes.
        ConfigurationSerialization.registerClass(ChunkAreaRequestStateStorage.class, "area");
        ConfigurationSerialization.registerClass(ChunkAreaRequestState.class, "request");
    }

    public ChunkAreaRequestStateStorage(int autoChunkAreaLength, int autoChunkAreaWidth, UUID worldId, String worldName)
    {
        _worldName = worldName;
        _autoChunkAreaLength = autoChunkAreaLength;
        _autoChunkAreaWidth = autoChunkAreaWidth;
        _worldId = worldId;
        _chunkAreaRequestStates = new HashMap<>();
    }

    /**
     * Reads the keys written by serialize. A missing areaLength or areaWidth fails when the null
     * is unboxed, and the requests must already be deserialized ChunkAreaRequestState objects.
     */
    public ChunkAreaRequestStateStorage(Map<String, Object> map) {
        this(
                (int)map.get("areaLength"),
                (int)map.get("areaWidth"),
                UUID.fromString((String)map.get("worldId")),
                (String)map.get("worldName"));

        for (ChunkAreaRequestState request : (Collection<ChunkAreaRequestState>)map.get("requests")) {
            _chunkAreaRequestStates.put(new Tuple2<>(request.getChunkAreaX(), request.getChunkAreaZ()), request);
        }
    }

    public ChunkAreaRequestState getExisting(int chunkX, int chunkZ) {
        return _chunkAreaRequestStates.get(new Tuple2<>(chunkX, chunkZ));
    }

    /**
     * Collects the unprocessed states into a new list, so the caller may pass it to remove without
     * changing the map while it is being iterated.
     */
    public Collection<ChunkAreaRequestState> getProcessingRequests() {
        List<ChunkAreaRequestState> pendingRequests = new ArrayList<>();
        for (Map.Entry<Tuple2<Integer, Integer>, ChunkAreaRequestState> request :_chunkAreaRequestStates.entrySet()) {
            if (!request.getValue().isProcessed()) {
                pendingRequests.add(request.getValue());
            }
        }

        return pendingRequests;
    }

    /**
     * Removes by each state's coordinates, so whatever state is stored at those coordinates goes,
     * even a different object.
     */
    public void remove(Collection<ChunkAreaRequestState> requests) {
        for (ChunkAreaRequestState request : requests) {
            remove(request.getChunkAreaX(), request.getChunkAreaZ());
        }
    }

    public void remove(int chunkX, int chunkZ)
    {
        _chunkAreaRequestStates.remove(new Tuple2<>(chunkX, chunkZ));
    }

    /**
     * Gives the state this storage's context before storing it.
     */
    public void put(ChunkAreaRequestState toAdd)
    {
        toAdd.setContext(_context);
        _chunkAreaRequestStates.put(new Tuple2<>(toAdd.getChunkAreaX(), toAdd.getChunkAreaZ()), toAdd);
    }

    public void clear()
    {
        _chunkAreaRequestStates.clear();
    }

    @Override
    public Map<String, Object> serialize() {

        Map<String, Object> map = new LinkedHashMap<>();
        map.put("worldId", _worldId.toString());
        map.put("worldName", _worldName);
        map.put("areaLength", _autoChunkAreaLength);
        map.put("areaWidth", _autoChunkAreaWidth);
        // Stored as an array, but the constructor reads it back as a Collection, since YAML loads
        // a sequence as a list.
        map.put("requests",  _chunkAreaRequestStates.values().toArray());

        return map;
    }

    /**
     * Saving also adopts the given context. An IOException is only logged, so the in-memory
     * changes stay while the file may keep older data.
     */
    public void save(PluginContext context) {

        _context = context;

        //serialize current data into file
        YamlConfiguration worldConfig = new YamlConfiguration();
        worldConfig.set("save", this);

        try {
            worldConfig.save(getConfigPath(context.getPlugin(), _worldId));
        } catch (IOException e) {
            context.logMessage(LoggerLevel.Error, "Chunk are request state storage failed on saving");
        }
    }

    public static ChunkAreaRequestStateStorage deserialize(Map<String, Object> map) {
        return new ChunkAreaRequestStateStorage(map);
    }

    public static ChunkAreaRequestStateStorage load(PluginContext context, World world)
    {
        YamlConfiguration worldConfig = YamlConfiguration.loadConfiguration(getConfigPath(context.getPlugin(), world.getUID()));
        ChunkAreaRequestStateStorage storage = (ChunkAreaRequestStateStorage)worldConfig.get("save");
        // The area size is compared with the current config. For example, a file saved with length
        // 4 and width 4, loaded while the config says length 8, is discarded and replaced by an
        // empty storage.
        if (storage == null || storage._autoChunkAreaWidth != context.getAreaWidthChunks()  || storage._autoChunkAreaLength != context.getAreaLengthChunks()) {
            storage = new ChunkAreaRequestStateStorage(context.getAreaLengthChunks(), context.getAreaWidthChunks(), world.getUID(), world.getName());
        }

        // Deserialized storage and states carry no context, so it is set here and on every state.
        storage._context = context;

        for (ChunkAreaRequestState state : storage._chunkAreaRequestStates.values()) {
            state.setContext(context);
        }

        return storage;
    }

    private static File getConfigPath(JavaPlugin plugin ,UUID worldId) {
        // Resolves to <dataFolder>/world_states/<worldUUID>.dat, with YAML content written by
        // save.
        return new File(getConfigRootPath(plugin), String.format("%s.dat", worldId.toString()));
    }

    public static File getConfigRootPath(JavaPlugin plugin) {
        return new File(plugin.getDataFolder(), "world_states");
    }
}
