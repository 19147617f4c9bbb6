/*
 * Tests OreveinMaterialShuffler's choice of material at each distance along a vein. With full
 * density it returns the ore at every distance, for both flag combinations. With no ore, a gravel
 * impurity appears at its set frequency, and undoLastMaterialOffered makes an impurity that was
 * just offered come again at the next step.
 */
package com.drabevan.caveoreveins.ore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drabevan.caveoreveins.TestServer;
import com.drabevan.caveoreveins.blocktypes.GenericMaterial;
import com.drabevan.caveoreveins.contexts.BasicRequestContext;
import com.drabevan.caveoreveins.map.BlockLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OreveinMaterialShufflerTest
{
    private static final GenericMaterial COAL = new GenericMaterial(Material.COAL_ORE);
    private static final GenericMaterial GRAVEL = new GenericMaterial(Material.GRAVEL);

    @TempDir
    File folder;

    @Test
    void fullDensityAlwaysGivesTheOreAndImpuritiesKeepTheirFrequency()
    {
        BasicRequestContext context = new TestServer(folder).start().request("world");
        BlockLocation location = new BlockLocation(new Vector(0, 10, 0), context);

        // fullDensity and noOre differ only in the sixth argument, 100 against 0.
        OreveinMaterialShuffler fullDensity = new OreveinMaterialShuffler(context, new OreDistributionConfig(COAL, 0, 60, 0.01f, 1, 100, 20, false));
        for (int distance = 0; distance < 50; distance++)
        {
            // Both flag combinations give coal at each distance from 0 to 49.
            assertEquals(COAL, fullDensity.getMaterial(location, distance, true, false));
            assertEquals(COAL, fullDensity.getMaterial(location, distance, false, true));
        }

        OreDistributionConfig noOre = new OreDistributionConfig(COAL, 0, 60, 0.01f, 1, 0, 20, false);
        // Gravel is added with 5 and 100, and the expected distances below step by 5.
        noOre.addImpurity(GRAVEL, 5, 100);
        OreveinMaterialShuffler impurities = new OreveinMaterialShuffler(context, noOre);
        List<Integer> gravelDistances = new ArrayList<>();
        for (int distance = 0; distance <= 20; distance++)
        {
            if (GRAVEL.equals(impurities.getMaterial(location, distance, true, false)))
                gravelDistances.add(distance);
            // an impurity that could not be placed is offered again at the next step
            if (distance == 10)
                impurities.undoLastMaterialOffered();
        }
        // Worked: gravel is offered at 5 and 10; the undo at 10 offers it again at 11, and the
        // count runs on from there, so the next one comes 5 later, at 16.
        assertEquals(Arrays.asList(5, 10, 11, 16), gravelDistances);
    }
}
