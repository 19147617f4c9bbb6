/*
 * Tests the sub-group searches of BlockLocationGroup. In the first test, findSubGroup gets a
 * criteria collection whose overridden processSubGroup refuses every sub-group and records the
 * sizes offered. This shows how disabling a criterion stops that size from being offered. In the
 * second test, findDirectSubGroupLink runs a link search built by linkSearch, which checks that a
 * destination on the far side of a cave is refused.
 */
package com.drabevan.caveoreveins.map.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabevan.caveoreveins.TestServer;
import com.drabevan.caveoreveins.contexts.BasicRequestContext;
import com.drabevan.caveoreveins.map.BlockLocation;
import com.drabevan.caveoreveins.map.BlockLocationGroup;
import com.drabevan.caveoreveins.utils.ByRef;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SubGroupSearchTest
{
    @TempDir
    File folder;

    @Test
    void aDisabledCriterionDropsItsSize()
    {
        BasicRequestContext context = new TestServer(folder).start().request("world");
        BlockLocation first = new BlockLocation(new Vector(0, 10, 0), context);
        // Four blocks in a row along x.
        BlockLocationGroup line = new BlockLocationGroup(context, Arrays.asList(first, first.add(1, 0, 0), first.add(2, 0, 0), first.add(3, 0, 0)));
        List<Integer> offeredSizes = new ArrayList<>();
        // The base processing still runs first; the override then records the size, refuses the
        // sub-group and disables a criterion as soon as it is offered a pair.
        BlockLocationSubGroupSearchCriteriaCollection<BlockLocationSubGroupSearchCriteria> collection = new BlockLocationSubGroupSearchCriteriaCollection<BlockLocationSubGroupSearchCriteria>() {
            @Override
            protected void processSubGroup(BlockLocationSubGroupSearchCriteria criteria, BlockLocationGroup parentGroup, BlockLocationGroup subGroup, ByRef<Boolean> abortEntireSearch, ByRef<Boolean> subGroupAccepted) {
                super.processSubGroup(criteria, parentGroup, subGroup, abortEntireSearch, subGroupAccepted);
                offeredSizes.add(subGroup.size());
                // Since every sub-group is refused, the search finds nothing and findSubGroup
                // returns false.
                subGroupAccepted.value = false;
                if (subGroup.size() == 2)
                    criteria.setDisabled();
            }
        };
        collection.add(new BlockLocationSubGroupSearchCriteria("pair", 2));
        collection.add(new BlockLocationSubGroupSearchCriteria("triple", 3));

        assertFalse(line.findSubGroup(collection));
        assertEquals(1, offeredSizes.stream().filter(size -> size == 2).count());
        // Worked: the pair criterion stops after its first offer, while all four of the
        // three-block subsets of four blocks are offered.
        assertEquals(4, offeredSizes.stream().filter(size -> size == 3).count());
        // With the pair criterion disabled, the next size asked for is the triple's 3.
        assertEquals(3, collection.getNextRequestedSubGroupSize());
    }

    @Test
    void theLinkSearchRefusesADestinationOutsideTheAllowedAngle()
    {
        TestServer server = new TestServer(folder).start();
        // Stone fills x 0..20, y 5..15, z 0..5, with one air block at (12,10,2) serving as the
        // cave.
        server.run("fill 0 5 0 20 15 5 STONE", "fill 12 10 2 12 10 2 AIR");
        BasicRequestContext context = server.request("world");
        BlockLocation source = new BlockLocation(new Vector(1, 10, 2), context);
        // The source is at (1,10,2), and the cave lies 11 blocks further along x.
        BlockLocation cave = source.add(11, 0, 0);

        // facing the source across the cave, and on the cave's far side
        assertTrue(new BlockLocationGroup(context, source).findDirectSubGroupLink(linkSearch(context, cave.add(-1, 0, 0), source, cave)));
        // (11,10,2) lies between the source and the cave; (13,10,2) lies past the cave and is
        // refused.
        assertFalse(new BlockLocationGroup(context, source).findDirectSubGroupLink(linkSearch(context, cave.add(1, 0, 0), source, cave)));
    }

    private static BlockLocationSubGroupLinkSearchCriteriaCollection<BlockLocationSubGroupLinkSearchCriteria> linkSearch(
            BasicRequestContext context, BlockLocation destination, BlockLocation source, BlockLocation cave)
    {
        // The third argument is the block just behind the source, at (0,10,2).
        BlockLocationSubGroupLinkSearchCriteriaCollection<BlockLocationSubGroupLinkSearchCriteria> collection =
                new BlockLocationSubGroupLinkSearchCriteriaCollection<>(context, new BlockLocationGroup(context, destination), source.add(-1, 0, 0), cave);
        collection.add(new BlockLocationSubGroupLinkSearchCriteria("ore", 1, 40));
        return collection;
    }
}
