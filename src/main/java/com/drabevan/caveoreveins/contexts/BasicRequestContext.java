/*
 * Holds what one request on one chunk area needs: the world, the area's inclusive block box, a
 * block manager of its own, a random generator built from the world seed and the area coordinates,
 * a processing time budget, and the ore spawner settings. The constructor reads these settings
 * once from the world's configuration section. The getters hand out the live maps and sets rather
 * than copies, so every caller shares them.
 */
package com.drabevan.caveoreveins.contexts;

import com.drabevan.caveoreveins.blocktypes.GenericMaterial;
import com.drabevan.caveoreveins.map.BlockLocation;
import com.drabevan.caveoreveins.map.BlockLocationManager;
import com.drabevan.caveoreveins.ore.OreDistributionConfig;
import com.drabevan.caveoreveins.utils.LoggerLevel;
import com.drabevan.caveoreveins.utils.RandomGenerator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.util.Vector;

/*
 * One request on one chunk area of one world, with the settings of that world
 */
public class BasicRequestContext
{
    private PluginContext _pluginContext;
    private World _world;
    private int _chunkAreaX;
    private int _chunkAreaZ;
    private BlockLocation _minimumLocation;
    private BlockLocation _maximumLocation;
    /**
     * Created per request, so ownership and statistics of one request are kept apart from every
     * other request.
     */
    private BlockLocationManager _blockLocationManager;
    private RandomGenerator _randomGenerator;
    /**
     * Start of the current time budget, set at construction and again by
     * resetAllowedProcessingTime.
     */
    private long _processingStartTime;

    /**
     * Keyed by ore material, in the order readSettings reads the ores.
     */
    private LinkedHashMap<GenericMaterial, OreDistributionConfig> _oreDistributionMap = new LinkedHashMap<>();
    private HashMap<GenericMaterial, Float> _caveMaterials = new HashMap<>();
    /**
     * The listed ore replaceable materials plus every ore of the distribution.
     */
    private HashSet<GenericMaterial> _combinedOreAndOreReplaceableMaterials = new HashSet<>();
    /**
     * A fraction, not a percentage: a setting of 30 is stored as 0.3.
     */
    private float _maxCaveShellOreDensity;
    private double _maxVeinArc;
    /**
     * With _maxVeinArcLength it forms the arc allowed per length, split from a setting such as
     * "15/10" into 15 and 10.
     */
    private double _maxVeinArcLength;
    private int _newOreVeinEndpointClearance;
    private double _minimumStandaloneVeinOrStructureSpawnDistance;
    private double _acceptableCaveLinkDeviationRadians;

    public BasicRequestContext(PluginContext pluginContext, World world, int chunkAreaX, int chunkAreaZ)
    {
        _pluginContext = pluginContext;
        _world = world;
        _chunkAreaX = chunkAreaX;
        _chunkAreaZ = chunkAreaZ;
        _blockLocationManager = new BlockLocationManager();
        _randomGenerator = new RandomGenerator(world.getSeed(), chunkAreaX, chunkAreaZ);
        _processingStartTime = System.currentTimeMillis();

        // Chunk counts become block counts at 16 blocks per chunk side: 4 by 2 chunks give 64 by
        // 32 blocks.
        int areaLength = pluginContext.getAreaLengthChunks() * 16;
        int areaWidth = pluginContext.getAreaWidthChunks() * 16;
        // Area (ax, az) starts at block x ax * length and z az * width, at y 0. With a length of
        // 64, area x -2 starts at block x -128.
        _minimumLocation = new BlockLocation(new Vector(chunkAreaX * areaLength, 0, chunkAreaZ * areaWidth), this);
        // The inclusive far corner: with a length of 64, area x 0 ends at block x 63, and y
        // reaches the world's top block.
        _maximumLocation = _minimumLocation.add(areaLength - 1, world.getMaxHeight() - 1, areaWidth - 1);

        // The world's child configuration is used when one names the world, else the root.
        // readSettings reads its OreSpawner section without a null check, so that section must
        // exist.
        readSettings(pluginContext.getWorldConfiguration(world).getConfigurationSection("OreSpawner"), pluginContext.getDefinitions());
    }

    private void readSettings(ConfigurationSection oreSpawnerSection, ConfigurationSection definitions)
    {
        // get() rather than getConfigurationSection(): a section that only the defaults hold keeps their keys.
        ConfigurationSection caveMaterialsSection = (ConfigurationSection) oreSpawnerSection.get("caveMaterials");
        // Each key is a material or structure name; its value is the weight that a block of it
        // adds to a cave's value.
        for (String materialName : caveMaterialsSection.getKeys(false))
        {
            _caveMaterials.put(new GenericMaterial(materialName, definitions), (float) caveMaterialsSection.getDouble(materialName));
        }

        // A missing key gives an empty list, which leaves only the ores as replaceable.
        for (String materialName : oreSpawnerSection.getStringList("oreReplaceableMaterials"))
        {
            _combinedOreAndOreReplaceableMaterials.add(new GenericMaterial(materialName, definitions));
        }

        // Each key names an ore or a structure; the section must exist, because it is read without
        // a null check.
        ConfigurationSection oreDistributionSection = oreSpawnerSection.getConfigurationSection("oreDistribution");
        for (String oreName : oreDistributionSection.getKeys(false))
        {
            ConfigurationSection oreSection = oreDistributionSection.getConfigurationSection(oreName);
            GenericMaterial oreMaterial = new GenericMaterial(oreName, definitions);
            // The amount percentage becomes a fraction (25 gives 0.25). The vein density falls
            // back to the OreSpawner-wide value when the ore has none of its own, and it is kept
            // as a percentage rather than divided by 100.
            OreDistributionConfig oreConfig = new OreDistributionConfig(
                    oreMaterial,
                    oreSection.getInt("minimumY"),
                    oreSection.getInt("maximumY"),
                    (float) oreSection.getDouble("amountPercentage") / 100.0f,
                    oreSection.getInt("veinThickness"),
                    (float) (oreSection.isSet("veinOreDensityPercentage") ?
                            oreSection.getDouble("veinOreDensityPercentage") : oreSpawnerSection.getDouble("veinOreDensityPercentage")),
                    oreSection.getInt("maxVeinLength"),
                    oreSection.getBoolean("orePocketMode"));

            // Impurities are optional. Each one has a frequency in path blocks and a spawn
            // probability that is kept as a percentage.
            ConfigurationSection impuritiesSection = oreSection.getConfigurationSection("impurities");
            if (impuritiesSection != null)
            {
                for (String impurityName : impuritiesSection.getKeys(false))
                {
                    oreConfig.addImpurity(new GenericMaterial(impurityName, definitions),
                                          impuritiesSection.getInt(impurityName + ".frequencyPathBlocks"),
                                          (float) impuritiesSection.getDouble(impurityName + ".spawnProbabilityPercentage"));
                }
            }

            _oreDistributionMap.put(oreMaterial, oreConfig);
            // Every ore also joins the replaceable set, next to the listed materials.
            _combinedOreAndOreReplaceableMaterials.add(oreMaterial);
        }

        _maxCaveShellOreDensity = (float) oreSpawnerSection.getDouble("maxCaveWallsOrePercentage") / 100.0f;
        // Expects "arc/length". A value without "/" fails at the second index with an
        // out-of-bounds error.
        String[] veinArcPerLength = oreSpawnerSection.getString("maxVeinArcDeviationPerLength").split("/");
        _maxVeinArc = Double.parseDouble(veinArcPerLength[0].trim());
        _maxVeinArcLength = Double.parseDouble(veinArcPerLength[1].trim());
        _newOreVeinEndpointClearance = oreSpawnerSection.getInt("newOreVeinEndpointClearance");
        _minimumStandaloneVeinOrStructureSpawnDistance = oreSpawnerSection.getDouble("minimumStandaloneVeinOrStructureSpawnDistance");
        // Stored as radians: 30 degrees gives about 0.524.
        _acceptableCaveLinkDeviationRadians = Math.toRadians(oreSpawnerSection.getDouble("acceptableCaveLinkDeviationDegrees"));
    }

    public World getWorld()
    {
        return _world;
    }

    public int getChunkAreaX()
    {
        return _chunkAreaX;
    }

    public int getChunkAreaZ()
    {
        return _chunkAreaZ;
    }

    /*
     * The lowest corner of the area's box: areaLengthChunks x areaWidthChunks chunks, the world's height
     */
    public BlockLocation getMinimumLocation()
    {
        return _minimumLocation;
    }

    public BlockLocation getMaximumLocation()
    {
        return _maximumLocation;
    }

    public BlockLocationManager getBlockLocationManager()
    {
        return _blockLocationManager;
    }

    public RandomGenerator getRandomGenerator()
    {
        return _randomGenerator;
    }

    /*
     * Starts the time budget of this tick
     */
    public void resetAllowedProcessingTime()
    {
        // Call this at the start of each tick; otherwise the budget keeps counting from
        // construction or from the last reset.
        _processingStartTime = System.currentTimeMillis();
    }

    /*
     * True while this tick's time budget has time left
     */
    public boolean haveAllowedProcessingTime()
    {
        // With a 5 ms budget started at 1000 ms, the result is true at 1004 and false from 1005
        // on.
        return System.currentTimeMillis() - _processingStartTime < _pluginContext.getProcessingTimePerTickMillis();
    }

    public void logMessage(LoggerLevel level, String format, Object... args)
    {
        _pluginContext.logMessage(level, format, args);
    }

    public String getNewLine()
    {
        return System.lineSeparator();
    }

    public Map<GenericMaterial, OreDistributionConfig> getOreDistributionMap()
    {
        // The live map in reading order, so changes made by callers are seen by every user of the
        // request.
        return _oreDistributionMap;
    }

    /*
     * The materials that caves are made of, with their weights in a cave's value
     */
    public Map<GenericMaterial, Float> getCaveMaterials()
    {
        return _caveMaterials;
    }

    public Set<GenericMaterial> getCombinedOreAndOreReplaceableMaterials()
    {
        return _combinedOreAndOreReplaceableMaterials;
    }

    public float getMaxCaveShellOreDensity()
    {
        return _maxCaveShellOreDensity;
    }

    public double getMaxVeinArc()
    {
        return _maxVeinArc;
    }

    public double getMaxVeinArcLength()
    {
        return _maxVeinArcLength;
    }

    public int getNewOreVeinEndpointClearance()
    {
        return _newOreVeinEndpointClearance;
    }

    /*
     * The share of an ore's maximum vein length that a standalone vein or structure spawns away from its cave
     */
    public double getMinimumStandaloneVeinOrStructureSpawnDistance()
    {
        return _minimumStandaloneVeinOrStructureSpawnDistance;
    }

    public double getAcceptableCaveLinkDeviationRadians()
    {
        return _acceptableCaveLinkDeviationRadians;
    }
}
