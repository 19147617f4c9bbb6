/*
 * Tests OreVeinAnalyserOperation on a stone area that the tests shape. Each test writes its own
 * OreSpawner settings into config.yml, fills the area with caves, runs cave finding and then vein
 * analysis, and checks the blocks, the global statistics or the log. The analyse helper runs each
 * phase to its end, resetting the request's processing-time allowance whenever a phase returns
 * false. This lets work that is split over ticks finish in one call, and cave finding must finish
 * before the analyser is built. The last test instead runs the whole spawn command with no
 * processing time per tick.
 */
package com.drabevan.caveoreveins.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabevan.caveoreveins.TestServer;
import com.drabevan.caveoreveins.blocktypes.GenericMaterial;
import com.drabevan.caveoreveins.contexts.PluginRequestContext;
import com.drabevan.caveoreveins.map.BlockLocation;
import com.drabevan.caveoreveins.map.BlockOwnerType;
import com.drabevan.caveoreveins.map.Statistics;

import java.io.File;
import java.io.IOException;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OreVeinAnalyserOperationTest
{
    @TempDir
    File folder;

    // Stone from y 0 to 30 over the area's 32 x 32 blocks, with a cave of 5 x 5 x 5 blocks.
    private TestServer shapeWorld(String oreSpawnerYaml) throws IOException
    {
        // The settings are written before start, so the plug-in reads them when it enables.
        TestServer server = new TestServer(folder).withOreSpawner(oreSpawnerYaml).start();
        server.run("fill 0 0 0 31 30 31 STONE", "fill 3 10 3 7 14 7 AIR");
        return server;
    }

    private PluginRequestContext analyse(TestServer server)
    {
        PluginRequestContext request = server.request("world");
        // A false result means the time allowance ran out before cave finding was done; after a
        // reset, the next call carries on.
        while (!request.getCaveFinderOperation(true).findCaves())
            request.resetAllowedProcessingTime();
        OreVeinAnalyserOperation analyser = new OreVeinAnalyserOperation(request);
        // The same loop for vein analysis: keep resetting the allowance until analyseOreVeins
        // reports completion.
        while (!analyser.analyseOreVeins())
            request.resetAllowedProcessingTime();
        return request;
    }

    @Test
    void linksTwoCavesWithVeinsOfTheOre() throws IOException
    {
        TestServer server = shapeWorld("oreDistribution:\n  COAL_ORE: {amountPercentage: 1, veinOreDensityPercentage: 100, "
                + "orePocketMode: false, maxVeinLength: 40, minimumY: 1, maximumY: 60, veinThickness: 2}");
        // A second cave in the far corner gives the veins two caves to link.
        server.run("fill 24 10 24 28 14 28 AIR");

        PluginRequestContext request = analyse(server);

        // The box x and z 9..22 lies between the two caves, so ore found there came from the veins
        // that link them.
        assertTrue(server.count("world", Material.COAL_ORE, 9, 0, 9, 22, 30, 22) > 10);
        assertTrue(Statistics.getGlobalOreStatistics(request, false).getMaterialDensity(new GenericMaterial(Material.COAL_ORE)) > 0);
        assertTrue(server.output().contains("Global ore distribution report: COAL_ORE"));
    }

    @Test
    void growsAnOrePocketFromTheCaveShellIntoTheRock() throws IOException
    {
        TestServer server = shapeWorld("oreDistribution:\n  GOLD_ORE: {amountPercentage: 0.2, veinOreDensityPercentage: 100, "
                + "orePocketMode: true, maxVeinLength: 12, minimumY: 1, maximumY: 60, veinThickness: 1}");

        analyse(server);

        // The box one block around the cave (x and z 2..8, y 9..15) is the cave's shell.
        int nextToCave = server.count("world", Material.GOLD_ORE, 2, 9, 2, 8, 15, 8);
        int all = server.count("world", Material.GOLD_ORE, 0, 0, 0, 31, 30, 31);
        assertTrue(nextToCave > 0);
        // More gold in the whole area than in the shell shows that the pocket grew out into the
        // rock.
        assertTrue(all > nextToCave);
        // All 125 of the cave's air blocks remain, so the pocket did not fill the cave.
        assertEquals(5 * 5 * 5, server.count("world", Material.AIR, 3, 10, 3, 7, 14, 7));
    }

    @Test
    void findsAndLinksTheRoomThatAnImpurityOpens() throws IOException
    {
        // Iron spawns its ORE_CAVE_HUB impurity with a probability of 100 percent every 4 path
        // blocks, which opens new air rooms for the analysis to find.
        TestServer server = shapeWorld("maxCaveWallsOrePercentage: 30\noreDistribution:\n"
                + "  COAL_ORE: {amountPercentage: 1, veinOreDensityPercentage: 100, orePocketMode: false, maxVeinLength: 40, "
                + "minimumY: 1, maximumY: 60, veinThickness: 1}\n"
                + "  IRON_ORE: {amountPercentage: 0.2, veinOreDensityPercentage: 50, orePocketMode: true, maxVeinLength: 16, "
                + "minimumY: 1, maximumY: 60, veinThickness: 1, impurities: {ORE_CAVE_HUB: {spawnProbabilityPercentage: 100, frequencyPathBlocks: 4}}}");
        int airBefore = server.count("world", Material.AIR, 0, 0, 0, 31, 30, 31);

        analyse(server);

        // More air than before shows that rooms were opened, and the log line shows a vein
        // registered between two caves.
        assertTrue(server.count("world", Material.AIR, 0, 0, 0, 31, 30, 31) > airBefore);
        assertTrue(server.output().contains("Registered new ore vein between two caves"));
    }

    // With no ore pocket to spawn, the rooms that the veins' impurities open are still found as caves.
    @Test
    void findsTheRoomsThatTheVeinsBetweenCavesOpen() throws IOException
    {
        TestServer server = shapeWorld("oreDistribution:\n  COAL_ORE: {amountPercentage: 1, veinOreDensityPercentage: 50, orePocketMode: false, "
                + "maxVeinLength: 40, minimumY: 1, maximumY: 60, veinThickness: 1, impurities: {ORE_CAVE_HUB: {spawnProbabilityPercentage: 100, frequencyPathBlocks: 4}}}");
        server.run("fill 24 10 24 28 14 28 AIR");

        PluginRequestContext request = analyse(server);

        int airNotInCaves = 0;
        for (int x = 0; x <= 31; x++)
            for (int y = 0; y <= 29; y++)
                for (int z = 0; z <= 31; z++)
                {
                    BlockLocation location = new BlockLocation(new Vector(x, y, z), request);
                    // An air block for which hasOtherOwners(null, Cave) is false counts as lying
                    // outside every found cave.
                    if (location.getMaterial().getMaterial() == Material.AIR && !location.getOwnership().hasOtherOwners(null, BlockOwnerType.Cave))
                        airNotInCaves++;
                }
        // More than twice the 125 blocks of the two caves means the impurities opened rooms beyond
        // them.
        assertTrue(server.count("world", Material.AIR, 0, 0, 0, 31, 29, 31) > 2 * 5 * 5 * 5);
        assertEquals(0, airNotInCaves);
    }

    // Each tick tries one link; the first cave's walls are full of ore before all of its destinations are tried.
    @Test
    void spawnsWhenACaveFillsWithOreAsTheTickEndsAmidItsDestinations() throws IOException
    {
        // A maxCaveWallsOrePercentage of 1 makes a cave's walls count as full after very little
        // ore.
        TestServer server = new TestServer(folder).withOreSpawner("maxCaveWallsOrePercentage: 1\noreDistribution:\n"
                + "  COAL_ORE: {amountPercentage: 1, veinOreDensityPercentage: 100, orePocketMode: false, maxVeinLength: 40, minimumY: 1, maximumY: 60, veinThickness: 2}");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(server.dataFile("config.yml"));
        // Zero processing time per tick spreads the work over many ticks, which run then drives
        // until idle.
        config.set("Plugin.processingTimePerTickMillis", 0);
        config.save(server.dataFile("config.yml"));

        // Four caves, one in each corner, give every cave several destinations to try.
        String output = server.start().run("fill 0 0 0 31 30 31 STONE", "fill 3 10 3 7 14 7 AIR", "fill 24 10 24 28 14 28 AIR",
                "fill 3 10 24 7 14 28 AIR", "fill 24 10 3 28 14 7 AIR", "caveoreveins spawn world 0 0");

        // The full output is the failure message, so a failing run shows the whole log.
        assertTrue(output.contains("Ore veins spawned in area 0,0 of world"), output);
    }
}
