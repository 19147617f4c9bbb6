/*
 * End-to-end tests that start the plug-in on a test server in a temporary folder and drive it
 * through console commands with TestServer.run. They then check the printed output, the files
 * under plugins/CaveOreVeins and the blocks of the worlds. Some tests start several servers on the
 * same folder in turn, so the area states one server saves are what the next one loads. Saved
 * states are read back through ChunkAreaRequestStateStorage.load with a freshly built
 * PluginContext.
 */
package com.drabevan.caveoreveins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabevan.caveoreveins.persistence.ChunkAreaRequestStateStorage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CaveOreVeinsPluginTest
{
    /**
     * JUnit hands each test a new empty directory here, so the default files that a first start
     * writes belong to that test alone.
     */
    @TempDir
    File folder;

    /**
     * Each call builds a new plug-in context that reads the current settings and loads the named
     * world's states again, so call it after the commands under test have run.
     */
    private ChunkAreaRequestStateStorage storage(TestServer server, String worldName)
    {
        return ChunkAreaRequestStateStorage.load(server.pluginContext(), server.server.getWorld(worldName));
    }

    @Test
    void firstStartWritesTheDefaultFiles()
    {
        // An empty data folder makes the plug-in write its bundled files, and the written config
        // version must equal the plug-in description's version.
        TestServer server = new TestServer(folder).start();

        YamlConfiguration config = YamlConfiguration.loadConfiguration(server.dataFile("config.yml"));
        assertEquals(server.server.getPlugin().getDescription().getVersion(), config.getString("Plugin.configVersion"));
        assertTrue(server.dataFile("definitions.yml").isFile());
        assertTrue(server.dataFile("config_hell.yml").isFile());
        assertTrue(server.dataFile("world_states").isDirectory());
    }

    @Test
    void upgradesAnOldConfigurationAndRefusesAnEmptyOne() throws IOException
    {
        // A subfolder keeps this server's files apart from the empty-config server that the same
        // test starts later.
        TestServer server = new TestServer(new File(folder, "old"));
        server.dataFile("").mkdirs();
        // The old layout is version 1.4, the key worldConstrains, fractions where percentages are
        // now used, and globalOreDistribution; each assertion below checks one part of the
        // upgrade.
        Files.writeString(server.dataFile("config.yml").toPath(), "Plugin:\n  configVersion: 1.4\n  worldConstrains: [world]\n"
                + "  childConfigurations: [config_world.yml]\nOreSpawner:\n  autoAreaLengthChunks: 3\n  veinOreDensity: 0.6\n"
                + "  maxVeinArcDeviationPerLength: 10/50\n  globalOreDistribution:\n    COAL_ORE: {percentage: 0.012, veinOreDensity: 0.7, "
                + "allowedToSpawnUnattachedVeins: false, allowedToSpawnStructures: true, maxVeinLength: 40}\n");
        // This state file sits at the data folder's root, and the upgrade must move it into
        // world_states.
        Files.writeString(server.dataFile("old-world.dat").toPath(), "save: {}\n");

        // The clear command answering shows that the plug-in enabled despite the old
        // configuration.
        assertTrue(server.start().run("caveoreveins clear world").contains("Cleared the area states of world"));

        YamlConfiguration config = YamlConfiguration.loadConfiguration(server.dataFile("config.yml"));
        assertEquals(server.server.getPlugin().getDescription().getVersion(), config.getString("Plugin.configVersion"));
        assertEquals(Collections.singletonList("world"), config.getStringList("Plugin.worldConstraints"));
        assertFalse(config.isSet("Plugin.worldConstrains"));
        assertEquals(3, config.getInt("Plugin.areaLengthChunks"));
        // Worked: veinOreDensity 0.6 comes out as veinOreDensityPercentage 60.
        assertEquals(60, config.getDouble("OreSpawner.veinOreDensityPercentage"), 0.001);
        // The arc deviation 10/50 comes out as 10/60, so the old value is not kept as written.
        assertEquals("10/60", config.getString("OreSpawner.maxVeinArcDeviationPerLength"));
        assertFalse(config.isSet("OreSpawner.globalOreDistribution"));
        // Worked: percentage 0.012 becomes amountPercentage 1.2, which is a multiplication by 100;
        // veinOreDensity 0.7 likewise becomes 70.
        assertEquals(1.2, config.getDouble("OreSpawner.oreDistribution.COAL_ORE.amountPercentage"), 0.001);
        assertEquals(70, config.getDouble("OreSpawner.oreDistribution.COAL_ORE.veinOreDensityPercentage"), 0.001);
        // orePocketMode comes out false, and an ORE_CAVE_HUB impurity with a path frequency of 20
        // is added, whose layout definitions.yml must then define.
        assertFalse(config.getBoolean("OreSpawner.oreDistribution.COAL_ORE.orePocketMode"));
        assertEquals(20, config.getInt("OreSpawner.oreDistribution.COAL_ORE.impurities.ORE_CAVE_HUB.frequencyPathBlocks"));
        assertTrue(YamlConfiguration.loadConfiguration(server.dataFile("definitions.yml")).isSet("Definitions.ORE_CAVE_HUB.layout"));
        // The child configuration that the old file lists is created.
        assertTrue(server.dataFile("config_world.yml").isFile());
        assertTrue(server.dataFile("world_states/old-world.dat").isFile());
        assertFalse(server.dataFile("old-world.dat").exists());

        TestServer emptyConfigServer = new TestServer(new File(folder, "empty"));
        emptyConfigServer.dataFile("").mkdirs();
        Files.writeString(emptyConfigServer.dataFile("config.yml").toPath(), "");
        // With an empty config.yml, enabling fails, so no command is registered and the server
        // answers Unknown command. The enable error is printed at start, so it is looked for in
        // the whole output rather than in this command's output.
        assertTrue(emptyConfigServer.start().run("caveoreveins clear").contains("Unknown command"));
        assertTrue(emptyConfigServer.output().contains("Error occurred while enabling CaveOreVeins"));
    }

    @Test
    void spawnPlantsOreBetweenTheCavesAndSavesTheAreaAsProcessed()
    {
        TestServer server = new TestServer(folder).start();
        // Stone fills area 0,0 (32 x 31 x 32 blocks), with two 5 x 5 x 5 air caves in opposite
        // corners for the veins to link.
        server.run("fill 0 0 0 31 30 31 STONE", "fill 3 10 3 7 14 7 AIR", "fill 24 10 24 28 14 28 AIR");

        // The second line, typed in upper case, reaches the area after the first has queued it,
        // hence the busy message; only after both lines does run tick until idle and the spawn
        // finishes.
        String output = server.run("caveoreveins spawn world 0 0", "caveoreveins SPAWN world 0 0");

        assertTrue(output.contains("Area 0,0 of world is queued"));
        assertTrue(output.contains("Area 0,0 of world is busy"));
        assertTrue(output.contains("Global ore distribution report: COAL_ORE"));
        assertTrue(output.contains("Ore veins spawned in area 0,0 of world"));
        // Ore inside the filled box shows that blocks were changed, and the loaded state shows the
        // area was saved as processed.
        assertTrue(server.count("world", Material.COAL_ORE, 0, 0, 0, 31, 30, 31) > 0);
        assertTrue(storage(server, "world").getExisting(0, 0).isProcessed());

        output = server.run("caveoreveins spawn nowhere 0 0", "caveoreveins spawn world x 0", "caveoreveins spawn world 0",
                            "caveoreveins fly", "caveoreveins requeue", "caveoreveins");
        // Each of the six malformed lines answers with a usage message, so splitting on "Usage: "
        // with limit -1 gives seven pieces, and nothing is queued.
        assertEquals(6, output.split("Usage: ", -1).length - 1);
        assertFalse(output.contains("queued"));
    }

    @Test
    void requeueClearPendingAndClearWorkOnTheSavedStates()
    {
        TestServer stopped = new TestServer(folder).start();
        // execute without a tick only records the requests before the server stops, so two
        // unprocessed requests are saved for the next start in this folder.
        stopped.server.execute("caveoreveins spawn world 0 0");
        stopped.server.execute("caveoreveins spawn world 1 0");
        stopped.server.stop();

        TestServer restarted = new TestServer(folder).start();
        // Requeue queues both saved requests, and running until idle then processes them.
        assertEquals(2, restarted.run("caveoreveins requeue world").split("is queued", -1).length - 1);
        assertTrue(storage(restarted, "world").getExisting(0, 0).isProcessed());
        assertTrue(storage(restarted, "world").getExisting(1, 0).isProcessed());
        // A third request is left unprocessed across the stop, for clearpending to remove.
        restarted.server.execute("caveoreveins spawn world 2 0");
        restarted.server.stop();

        TestServer server = new TestServer(folder).start();
        // clearpending drops only the unprocessed area 2,0 and keeps the processed area 0,0.
        assertTrue(server.run("caveoreveins clearpending world").contains("Cleared 1 pending area requests of world"));
        assertNull(storage(server, "world").getExisting(2, 0));
        assertTrue(storage(server, "world").getExisting(0, 0).isProcessed());

        // Without a world name, clear acts on every world, the nether included.
        String output = server.run("caveoreveins clear");
        assertTrue(output.contains("Cleared the area states of world"));
        assertTrue(output.contains("Cleared the area states of world_nether"));
        assertTrue(storage(server, "world").getProcessingRequests().isEmpty());
        assertNull(storage(server, "world").getExisting(0, 0));
    }

    @Test
    void aWorldThatAChildConfigurationNamesUsesItsSettings()
    {
        TestServer server = new TestServer(folder).start();
        // A netherrack area in world_nether with one air cave and one lava cave; the ore settings
        // must come from the child configuration that names this world.
        server.run("fill 0 0 0 31 30 31 NETHERRACK world_nether", "fill 3 10 3 7 14 7 AIR world_nether", "fill 24 10 24 28 14 28 LAVA world_nether");

        assertTrue(server.run("caveoreveins spawn world_nether 0 0").contains("Global ore distribution report: NETHER_QUARTZ_ORE"));
        assertTrue(server.count("world_nether", Material.NETHER_QUARTZ_ORE, 0, 0, 0, 31, 30, 31) > 0);
        // Coal, the main world's ore, is absent, and the column x 31, z 31 above the fill (y 31 to
        // 40) holds no netherrack, so nothing was placed above the area.
        assertEquals(Arrays.asList(0, 0), Arrays.asList(server.count("world_nether", Material.COAL_ORE, 0, 0, 0, 31, 30, 31),
                server.count("world_nether", Material.NETHERRACK, 0, 31, 0, 31, 40, 31)));
    }
}
