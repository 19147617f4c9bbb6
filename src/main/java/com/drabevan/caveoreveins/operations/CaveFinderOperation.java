package com.drabevan.caveoreveins.operations;

import com.drabevan.caveoreveins.cave.Cave;
import com.drabevan.caveoreveins.contexts.BasicRequestContext;
import com.drabevan.caveoreveins.map.BlockLocation;
import com.drabevan.caveoreveins.map.BlockLocationGroup;
import com.drabevan.caveoreveins.map.BlockOwnerType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Finds the caves of the request's area: connected cave material blocks below their columns' highest non-air block, that no cave found before owns.
 * The work is done in slices, as the processing time of a tick allows.
 */
public class CaveFinderOperation {

    private BasicRequestContext _context;
    /**
     * Each call to next() yields one location, until no candidate is left.
     */
    private Iterator<BlockLocation> _candidateLocations;
    private ArrayList<Cave> _foundCaves = new ArrayList<>();

    /**
     * Finds every cave of the request's area.
     */
    public CaveFinderOperation(final BasicRequestContext context) {
        this._context = context;
        this._candidateLocations = new Iterator<BlockLocation>() {
            // The area walk starts at its minimum location and ends when getNextIterativeBlock
            // returns null.
            private BlockLocation _nextLocation = context.getMinimumLocation();

            @Override
            public boolean hasNext() {
                return this._nextLocation != null;
            }

            @Override
            public BlockLocation next() {
                BlockLocation location = this._nextLocation;
                // The following location is computed from the one just returned, within the area's
                // bounds.
                this._nextLocation = location.getNextIterativeBlock(context.getMinimumLocation(), context.getMaximumLocation(), BlockLocation.IterationOptions.HighestNonAirBlockChecks);
                return location;
            }
        };
    }

    /**
     * Finds the new caves reached from the given locations, such as the blocks that a vein plotted.
     */
    public CaveFinderOperation(BasicRequestContext context, Collection<BlockLocation> seedLocations) {
        this._context = context;
        // The seeds are copied, so later changes to the given collection do not affect the walk.
        this._candidateLocations = new ArrayList<>(seedLocations).iterator();
    }

    /**
     * Works through the candidate locations while the tick's processing time allows; returns true when all were handled.
     */
    public boolean findCaves() {
        // A do-while loop always handles at least one candidate, so each call makes progress even
        // when no processing time is left.
        do {
            if(!this._candidateLocations.hasNext())
                return true;

            BlockLocation candidate = this._candidateLocations.next();
            if(this.isNewCaveBlock(candidate))
                this._foundCaves.add(new Cave(this.fillCave(candidate)));
        } while(this._context.haveAllowedProcessingTime());

        // This returns true when the slice used up the last candidate. Otherwise the walk resumes
        // from here on the next call.
        return !this._candidateLocations.hasNext();
    }

    public List<Cave> getFoundCaves() {
        return this._foundCaves;
    }

    private boolean isNewCaveBlock(BlockLocation location) {
        // A block already owned by a cave is not new. This keeps two caves from sharing a block.
        return location.isWithin(this._context.getMinimumLocation(), this._context.getMaximumLocation())
                && location.isBelowSurface()
                && this._context.getCaveMaterials().containsKey(location.getMaterial())
                && !location.getOwnership().hasOtherOwners(null, BlockOwnerType.Cave);
    }

    /**
     * Gathers the cave blocks connected to the seed.
     */
    private BlockLocationGroup fillCave(BlockLocation seed) {
        BlockLocationGroup caveBlocks = new BlockLocationGroup(this._context, seed);
        // Breadth-first fill: the pending blocks are expanded oldest first.
        LinkedList<BlockLocation> pendingLocations = new LinkedList<>(caveBlocks);
        while(!pendingLocations.isEmpty()) {
            for(BlockLocation neighbour : new BlockLocationGroup(this._context, pendingLocations.removeFirst()).getNeighbours(true, false, null, 1)) {
                // The contains check keeps each block from being added or expanded more than once.
                if(!caveBlocks.contains(neighbour) && this.isNewCaveBlock(neighbour)) {
                    caveBlocks.add(neighbour);
                    pendingLocations.addLast(neighbour);
                }
            }
        }
        return caveBlocks;
    }
}
