/*
 * Tests BlockIterator, which yields location states along a path from a start group to an end
 * group. The iterate helper drains it through getNext until null comes back. The test checks that
 * the start group comes first, that no location repeats, that the path has the given thickness and
 * that it reaches the end group. It also checks the length of a one-block path between two single
 * blocks.
 */
package com.drabevan.caveoreveins.map.iterator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabevan.caveoreveins.TestServer;
import com.drabevan.caveoreveins.contexts.BasicRequestContext;
import com.drabevan.caveoreveins.map.BlockLocation;
import com.drabevan.caveoreveins.map.BlockLocationGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlockIteratorTest
{
    @TempDir
    File folder;

    /**
     * getNext returning null marks the end of the path; every state before it is kept in order.
     */
    private static List<BlockIteratorLocationState> iterate(BlockIterator iterator)
    {
        List<BlockIteratorLocationState> states = new ArrayList<>();
        BlockIteratorLocationState state;
        while ((state = iterator.getNext()) != null)
            states.add(state);
        return states;
    }

    @Test
    void runsFromTheStartGroupToTheEndGroupWithItsThickness()
    {
        TestServer server = new TestServer(folder).start();
        server.run("fill 0 0 0 31 30 31 STONE");
        BasicRequestContext context = server.request("world");
        // Start (2,10,5) and end (22,10,5) are each two blocks tall, so the path runs 20 blocks
        // along x.
        BlockLocation start = new BlockLocation(new Vector(2, 10, 5), context);
        BlockLocation end = start.add(20, 0, 0);
        BlockLocationGroup startGroup = new BlockLocationGroup(context, Arrays.asList(start, start.add(0, 1, 0)));
        BlockLocationGroup endGroup = new BlockLocationGroup(context, Arrays.asList(end, end.add(0, 1, 0)));

        List<BlockIteratorLocationState> states = iterate(new BlockIterator(startGroup, endGroup, 3));

        assertEquals(BlockIteratorLocationType.StartGroupLocation, states.get(0).getLocationType());
        // The first two states are exactly the start group's two blocks.
        assertEquals(startGroup, new HashSet<>(Arrays.asList(states.get(0).getLocation(), states.get(1).getLocation())));

        // each step along x gathers a cube of the thickness around the path, which ends in the end group
        Set<BlockLocation> locations = new HashSet<>();
        Set<Integer> heights = new HashSet<>();
        for (BlockIteratorLocationState state : states)
        {
            locations.add(state.getLocation());
            // Only mid-path states at x 12, halfway along, are sampled, so the expected heights 10
            // to 12 show a thickness of three blocks there.
            if (state.getLocationType() == BlockIteratorLocationType.MidPath && state.getLocation().getVector().getX() == 12)
                heights.add((int) state.getLocation().getVector().getY());
        }
        // Equal sizes mean that no location was yielded twice.
        assertEquals(states.size(), locations.size());
        assertEquals(new HashSet<>(Arrays.asList(10, 11, 12)), heights);
        assertTrue(locations.containsAll(endGroup));

        // a path of one block's thickness from a single block is not cut short at its first step
        List<BlockIteratorLocationState> thinPath = iterate(new BlockIterator(start, start.add(0, 0, 10), 1));
        // Worked: from (2,10,5) to (2,10,15) at thickness 1 there is one block per step, so 10
        // steps plus the start give 11 states.
        assertEquals(11, thinPath.size());
    }
}
