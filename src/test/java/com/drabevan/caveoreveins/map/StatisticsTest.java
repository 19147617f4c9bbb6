/*
 * Unit test of Statistics, which counts materials over a block restriction (a BlockLocationGroup)
 * and a material restriction (a set of materials). Blocks are placed through a test server first.
 * The test checks how the total and the per-material counts react to adding blocks with each
 * AddBehaviour, to material changes inside and outside the block restriction, and to a count
 * dropping below zero.
 */
package com.drabevan.caveoreveins.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drabevan.caveoreveins.TestServer;
import com.drabevan.caveoreveins.blocktypes.GenericMaterial;
import com.drabevan.caveoreveins.contexts.BasicRequestContext;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.bukkit.Material;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatisticsTest
{
    /**
     * IRON is kept out of the material restriction so that it can be checked as excluded.
     */
    private static final GenericMaterial STONE = new GenericMaterial(Material.STONE);
    private static final GenericMaterial COAL = new GenericMaterial(Material.COAL_ORE);
    private static final GenericMaterial IRON = new GenericMaterial(Material.IRON_ORE);

    @TempDir
    File folder;

    @Test
    void countsOnlyTheRestrictedBlocksAndMaterials()
    {
        TestServer server = new TestServer(folder).start();
        // The row at y 1 reads from x 0 to 3: stone, stone, coal, iron.
        server.run("fill 0 1 0 3 1 0 STONE", "fill 2 1 0 2 1 0 COAL_ORE", "fill 3 1 0 3 1 0 IRON_ORE");
        BasicRequestContext context = server.request("world");
        BlockLocation first = new BlockLocation(new Vector(0, 1, 0), context);
        BlockLocation coal = first.add(2, 0, 0);
        BlockLocation iron = first.add(3, 0, 0);
        Statistics stats = new Statistics(context, StatisticsType.CaveShellOre, "shell",
                new BlockLocationGroup(context, Arrays.asList(first, coal, iron)), new HashSet<>(Arrays.asList(STONE, COAL)), true);

        // iron lies in the block restriction but not in the material restriction
        assertEquals(2, stats.getTotalCount());
        // Worked: one coal out of two counted blocks (the stone at first and the coal) gives 0.5.
        assertEquals(0.5f, stats.getMaterialDensity(COAL));
        // A material outside the material restriction throws rather than counting as zero.
        assertThrows(IllegalArgumentException.class, () -> stats.getMaterialCount(IRON));

        // a block outside the block restriction counts only when the behaviour extends it
        stats.addBlockMaterial(first.add(1, 0, 0), Statistics.AddBehaviour.StatisticsOnly);
        assertEquals(2, stats.getTotalCount());
        stats.addBlockMaterial(first.add(1, 0, 0), Statistics.AddBehaviour.UpdateBlockRestriction);
        assertEquals(3, stats.getTotalCount());

        // material changes outside the block restriction are ignored
        stats.updateBlockMaterial(first.add(5, 0, 0), STONE, COAL);
        assertEquals(1, stats.getMaterialCount(COAL));
        // first lies inside the restriction, so its change moves one count: coal goes from 1 to 2
        // and the total stays 3.
        stats.updateBlockMaterial(first, STONE, COAL);
        assertEquals(2, stats.getMaterialCount(COAL));
        assertEquals(3, stats.getTotalCount());

        // a count never goes below zero
        Statistics empty = new Statistics(context, StatisticsType.CaveShellOre, "empty", null, null, false);
        // Taking coal from a count of zero throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> empty.updateBlockMaterial(null, COAL, STONE));
    }
}
