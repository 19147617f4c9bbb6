/*
 * Tracks, per World, which chunk areas have a request reserved or finished, and writes each change
 * to disk at once. Every operation fetches the world's storage (loaded lazily and cached), locks
 * it, changes it and saves it. reserveAreaRequest marks an area unprocessed before work starts,
 * and markAreaRequestAsProcessed marks it done afterwards. The delete and clear methods drop
 * records, and clearPendingAreaRequests drops only the unprocessed ones and returns them.
 */
package com.drabevan.caveoreveins.persistence;

import com.drabevan.caveoreveins.contexts.BasicRequestContext;
import com.drabevan.caveoreveins.contexts.PluginContext;
import com.drabevan.caveoreveins.contexts.PluginRequestContext;

import java.util.Collection;
import java.util.HashMap;

import org.bukkit.World;

public class ChunkAreaRequestStateStorageManager {

    private PluginContext _context;
    /**
     * Filled lazily by getWorldStorage, one storage per World key.
     */
    public HashMap<World, ChunkAreaRequestStateStorage> _storageMap = new HashMap<>();

    public ChunkAreaRequestStateStorageManager(PluginContext context) {
       _context = context;
    }

    public enum AreaRequestProcessingRecommendation {
        Proceed,
        Wait,
        Abort
    }

    public enum AreaRequestReservationFilter {
        NoPendingOperation,
        NoRecord;
    }

    /**
     * Returns the removed unprocessed states to the caller after the file has been saved without
     * them.
     */
    public Collection<ChunkAreaRequestState> clearPendingAreaRequests(World world)
    {
        ChunkAreaRequestStateStorage areaRequestStateStorage = getWorldStorage(world);
        // Locks on the world's storage instance, so the read, change and save of one world are
        // atomic among these methods while other worlds run in parallel.
        synchronized (areaRequestStateStorage){
            Collection<ChunkAreaRequestState> pendingRequests = areaRequestStateStorage.getProcessingRequests();
            areaRequestStateStorage.remove(pendingRequests);
            areaRequestStateStorage.save(_context);

            return pendingRequests;
        }
    }

    /**
     * With an existing record, NoRecord gives Abort, and NoPendingOperation gives Wait if the
     * record is unprocessed. If that record is processed, it is reused and the method returns
     * Proceed. Without a record, a new state is created and the method returns Proceed. Every
     * Proceed first saves the state as unprocessed with the request's command.
     */
    public AreaRequestProcessingRecommendation reserveAreaRequest(PluginRequestContext requestContext, AreaRequestReservationFilter reservationFilter)
    {
        ChunkAreaRequestStateStorage areaRequestStateStorage = getWorldStorage(requestContext.getWorld());
        synchronized (areaRequestStateStorage)
        {
            ChunkAreaRequestState existingState = areaRequestStateStorage.getExisting(requestContext.getChunkAreaX(), requestContext.getChunkAreaZ());
            if (existingState != null) {
                if (reservationFilter == AreaRequestReservationFilter.NoRecord) {
                    return AreaRequestProcessingRecommendation.Abort;
                }

                if (!existingState.isProcessed() && reservationFilter == AreaRequestReservationFilter.NoPendingOperation) {
                    return AreaRequestProcessingRecommendation.Wait;
                }
            } else {
                existingState = new ChunkAreaRequestState(requestContext.getChunkAreaX(), requestContext.getChunkAreaZ());
            }

            existingState.setCommand(requestContext.getPluginCommand());
            existingState.setProcessed(false);
            areaRequestStateStorage.put(existingState);
            areaRequestStateStorage.save(_context);

            return AreaRequestProcessingRecommendation.Proceed;
        }
    }

    /**
     * Creates the record if it is missing, so an area can be marked processed without a prior
     * reservation.
     */
    public void markAreaRequestAsProcessed(PluginRequestContext requestContext)
    {
        ChunkAreaRequestStateStorage areaRequestStateStorage = getWorldStorage(requestContext.getWorld());
        synchronized (areaRequestStateStorage)
        {
            ChunkAreaRequestState existingState = areaRequestStateStorage.getExisting(requestContext.getChunkAreaX(), requestContext.getChunkAreaZ());
            if (existingState == null){
                existingState = new ChunkAreaRequestState(requestContext.getChunkAreaX(), requestContext.getChunkAreaZ());
            }

            existingState.setCommand(requestContext.getPluginCommand());
            existingState.setProcessed(true);
            areaRequestStateStorage.put(existingState);
            areaRequestStateStorage.save(_context);
        }
    }

    public void deleteMarkedAreaRequestState(BasicRequestContext requestContext)
    {
        deleteMarkedAreaRequestState(requestContext.getWorld(), requestContext.getChunkAreaX(), requestContext.getChunkAreaZ());
    }

    public void deleteMarkedAreaRequestState(World world, int chunkAreaX, int chunkAreaZ)
    {
        ChunkAreaRequestStateStorage areaRequestStateStorage = getWorldStorage(world);
        synchronized (areaRequestStateStorage)
        {
            ChunkAreaRequestState existingState = areaRequestStateStorage.getExisting(chunkAreaX, chunkAreaZ);
            // Saves only when a record was removed, which skips a needless file write.
            if (existingState != null) {
                areaRequestStateStorage.remove(chunkAreaX, chunkAreaZ);
                areaRequestStateStorage.save(_context);
            }
        }
    }

    public void clearAreaState(World world)
    {
        ChunkAreaRequestStateStorage areaRequestStateStorage = getWorldStorage(world);
        synchronized (areaRequestStateStorage)
        {
            areaRequestStateStorage.clear();
            areaRequestStateStorage.save(_context);
        }
    }

    private ChunkAreaRequestStateStorage getWorldStorage(World world)
    {
        // Locks the map so two threads asking for the same world load it once. Loading happens
        // under this lock, so other worlds' first lookups wait for it.
        synchronized (_storageMap) {
            ChunkAreaRequestStateStorage worldStorage = _storageMap.get(world);
            if (worldStorage == null) {
                worldStorage = ChunkAreaRequestStateStorage.load(_context, world);
                _storageMap.put(world, worldStorage);
            }

            return worldStorage;
        }
    }
}
