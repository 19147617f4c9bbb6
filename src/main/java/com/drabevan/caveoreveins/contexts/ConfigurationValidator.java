/*
 * Brings the plugin's YAML configuration up to the running plugin version and prepares the files
 * it depends on. upgradeRootConfiguration is the only entry point: it checks the root config,
 * records the new version, applies the version 2 and version 3 key migrations in order, then walks
 * the child configuration files named under Plugin.childConfigurations, recursing into their own
 * child lists. Along the way, version 3 moves material and cave shape definitions into the
 * separate definitions file, and world state .dat files are moved into their own folder. Each file
 * is written back only when a migration step reports a change.
 */
package com.drabevan.caveoreveins.contexts;

import com.drabevan.caveoreveins.persistence.ChunkAreaRequestStateStorage;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * A constant-free enum used purely as a holder for static methods, so it can never be
 * instantiated.
 */
public enum ConfigurationValidator
{
    /**
     * The lone semicolon ends an empty constant list, which is what makes the enum uninstantiable.
     */
    ;

    /**
     * Must be called with the already loaded root configuration; the migration steps mutate it in
     * place, and the combined change flag decides whether saveConfig runs at the end.
     */
    public static void upgradeRootConfiguration(PluginContext context, FileConfiguration rootConfiguration) throws IOException
    {
        // A root config with no top-level keys is rejected before any migration, since every later
        // step assumes the Plugin and OreSpawner sections exist.
        if (rootConfiguration.getKeys(false) == null || rootConfiguration.getKeys(false).isEmpty())
            throw new IllegalAccessError(
                    "Main rootConfiguration file is malformed. "
                                          + "Please see the previous errors. Delete this file and rerun the plugin to "
                                          + "create the default configuration file or "
                                          + "alternatively check your rootConfiguration file format by using the online service at "
                                          + "http://yaml-online-parser.appspot.com/");

        // Collects the change flags of every step so the root file is saved at most once.
        boolean requiresRewrite = false;

        // clean up any default flags.
        rootConfiguration.options().copyDefaults(false);

        ConfigurationSection pluginSection = rootConfiguration.getConfigurationSection("Plugin");
        // The version is trimmed so stray whitespace in the YAML value does not make an otherwise
        // matching version look outdated.
        String configVersion = pluginSection.getString("configVersion").trim();

        // The stored version is overwritten with the plugin's version, but the local configVersion
        // keeps the old value so the migration checks below still see what the file was written
        // for.
        if (!Objects.equals(configVersion, context.getPlugin().getDescription().getVersion()))
        {
            // A file carrying the placeholder version "0.0." turns the library's default copying
            // back on, which was just switched off above.
            if (Objects.equals(configVersion, "0.0."))
            {
                rootConfiguration.options().copyDefaults(true);
            }

            pluginSection.set("configVersion", context.getPlugin().getDescription().getVersion());
            requiresRewrite = true;
        }

        // Example: a file written for "1.4" runs the version 2 step with "1.4", so the 1.x cave
        // layout branch applies; configVersion then becomes "2.1" so the version 3 step also runs
        // in this same call.
        if (configVersion.startsWith("1.") || configVersion.startsWith("2.0"))
        {
            requiresRewrite |= upgradeConfigToVersion2(context, rootConfiguration, configVersion);
            configVersion = "2.1";
        }

        // Also reached directly by files already at 2.1; files at 3 or later skip both migration
        // steps.
        if (configVersion.startsWith("2.1"))
        {
            requiresRewrite |= upgradeConfigToVersion3(context, rootConfiguration, configVersion, false);
        }

        // Children receive the possibly advanced version, so after a 1.x or 2.0 upgrade they are
        // migrated as 2.1 files.
        upgradeChildConfigurations(context, rootConfiguration, configVersion);

        // Runs after the version 3 step, which may already have written a migrated definitions
        // file; the bundled copy is only extracted when no file exists, so migrated content is not
        // overwritten.
        File definitionsFile = context.getDefinitionsConfigFile();
        if (!definitionsFile.exists())
        {
            context.getPlugin().saveResource(definitionsFile.getName(), true);
        }

        // The world state folder check runs on every call, but it only moves files the first time
        // the folder is missing.
        validateWorldStatePersistence(context);

        if (requiresRewrite)
        {
            context.getPlugin().saveConfig();
        }

    }

    /**
     * Reads the child file list from the given configuration, so it serves the root and, through
     * upgradeChildConfiguration, nested children alike.
     */
    private static void upgradeChildConfigurations(PluginContext context, FileConfiguration rootConfiguration,
                                                   String configVersion) throws IOException
    {
        // A missing key yields null and the method does nothing; an empty list likewise leaves
        // nothing to process.
        List<String> childConfigNames = rootConfiguration.isSet("Plugin.childConfigurations") ?
                rootConfiguration.getStringList("Plugin.childConfigurations") : null;

        if (childConfigNames != null)
        {
            // Validate and load any child configuration files.
            for (String childConfigName : childConfigNames)
            {
                // Child file names are resolved relative to the plugin data folder.
                File childConfigFile = new File(context.getPlugin().getDataFolder(), childConfigName);
                // Only these two bundled names are restored automatically, compared
                // case-insensitively; any other missing child is fatal just below.
                if (!childConfigFile.exists() &&
                        (childConfigName.equalsIgnoreCase("config_hell.yml") ||
                                childConfigName.equalsIgnoreCase("config_world.yml")))
                    // restore the bundled copies of these when they are missing.
                    context.getPlugin().saveResource(childConfigName, true);

                if (!childConfigFile.exists())
                {
                    throw new IllegalAccessError(
                            String.format("Child configuration %s does not exist. Note that under Linux file names are case sensitive!",
                                          childConfigFile));
                }

                YamlConfiguration childYamlConfig = YamlConfiguration.loadConfiguration(childConfigFile);

                // A child that parses to no top-level keys is treated as malformed, matching the
                // root check.
                if (childYamlConfig.getKeys(false) == null || childYamlConfig.getKeys(false).isEmpty())
                    throw new IllegalAccessError(
                            String.format(
                                    "Child configuration %s is malformed. "
                                            + "Please see the previous errors. "
                                            + "Alternatively check the configuration file format by using the online service at "
                                            + "http://yaml-online-parser.appspot.com/",
                                    childConfigFile));

                // Each child is upgraded and saved independently, and its own child list is walked
                // before moving on to the next sibling.
                upgradeChildConfiguration(context, childConfigFile, childYamlConfig, configVersion);

                // Disable default copying on the child.
                childYamlConfig.options().copyDefaults(false);
            }
        }
    }

    /**
     * Children only get the version 3 step; the version 2 migration is applied to the root alone.
     */
    private static void upgradeChildConfiguration(PluginContext context, File childConfigurationFile, FileConfiguration childConfiguration,
                                                  String configVersion) throws IOException
    {
        boolean requiresRewrite = false;

        if (configVersion.startsWith("2.1"))
        {
            // Passing true keeps the version 3 step from writing the shared definitions file from
            // a child's content.
            requiresRewrite |= upgradeConfigToVersion3(context, childConfiguration, configVersion, true);
        }

        // Recurses into the child's own Plugin.childConfigurations list with the same version
        // string.
        upgradeChildConfigurations(context, childConfiguration, configVersion);

        if (requiresRewrite)
            childConfiguration.save(childConfigurationFile);
    }

    /**
     * Renames and relocates keys from the 1.x and 2.0 layout; returns whether anything in the
     * configuration changed.
     */
    private static boolean upgradeConfigToVersion2(PluginContext context, FileConfiguration configuration, String currentConfigVersion)
    {
        boolean requiresRewrite = false;

        // A config lacking Definitions gets the section from the bundled defaults, if defaults are
        // attached.
        if (!configuration.isSet("Definitions") && configuration.getDefaults() != null)
        {
            configuration.set("Definitions", configuration.getDefaults().getConfigurationSection("Definitions"));
            requiresRewrite = true;
        }

        // For 1.x files the cave layout is replaced wholesale by the default layout rather than
        // merged.
        if (currentConfigVersion.startsWith("1.") && configuration.getDefaults() != null)
        {
            ConfigurationSection caveStructure = configuration.getDefaults().getConfigurationSection("OreSpawner.newCaveStructureLayout");
            configuration.set("OreSpawner.newCaveStructureLayout", caveStructure);
            requiresRewrite = true;
        }

        ConfigurationSection pluginSection = configuration.getConfigurationSection("Plugin");
        if (pluginSection.contains("worldConstrains"))
        {
            // The misspelled key is read, removed and re-added under the corrected name with the
            // same list.
            List<String> worldConstraints = pluginSection.getStringList("worldConstrains");
            pluginSection.set("worldConstrains", null);
            pluginSection.set("worldConstraints", worldConstraints);
            requiresRewrite = true;
        }

        // Both old biome keys collapse into biomeExclusions; if both are present,
        // globalBiomeExclusions is read second and its list is the one kept.
        List<String> oldBiomeRestrictions = null;
        if (pluginSection.contains("globalBiomeRestrictions"))
        {
            oldBiomeRestrictions = pluginSection.getStringList("globalBiomeRestrictions");
            pluginSection.set("globalBiomeRestrictions", null);
            requiresRewrite = true;
        }

        if (pluginSection.contains("globalBiomeExclusions"))
        {
            oldBiomeRestrictions = pluginSection.getStringList("globalBiomeExclusions");
            pluginSection.set("globalBiomeExclusions", null);
            requiresRewrite = true;
        }

        if (oldBiomeRestrictions != null)
        {
            pluginSection.set("biomeExclusions", oldBiomeRestrictions);
            requiresRewrite = true;
        }

        ConfigurationSection oreSpawnerSection = configuration.getConfigurationSection("OreSpawner");

        // Area dimensions move from the OreSpawner section to the Plugin section under new names.
        if (oreSpawnerSection.contains("autoAreaLengthChunks"))
        {
            int areaLengthChunks = oreSpawnerSection.getInt("autoAreaLengthChunks");
            oreSpawnerSection.set("autoAreaLengthChunks", null);
            pluginSection.set("areaLengthChunks", areaLengthChunks);
            requiresRewrite = true;
        }

        if (oreSpawnerSection.contains("autoAreaWidthChunks"))
        {
            int areaWidthChunks = oreSpawnerSection.getInt("autoAreaWidthChunks");
            oreSpawnerSection.set("autoAreaWidthChunks", null);
            pluginSection.set("areaWidthChunks", areaWidthChunks);
            requiresRewrite = true;
        }

        // The ore distribution section is re-set under its new name, then the old key is removed.
        ConfigurationSection oreDistribution = oreSpawnerSection.getConfigurationSection("globalOreDistribution");
        if (oreDistribution != null)
        {
            oreSpawnerSection.set("oreDistribution", oreDistribution);
            oreSpawnerSection.set("globalOreDistribution", null);
            requiresRewrite = true;
        }

        return requiresRewrite;
    }

    /**
     * Converts fraction settings to percentages, renames per-ore flags, and moves shape
     * definitions out of the configuration; returns whether anything changed.
     */
    private static boolean upgradeConfigToVersion3(PluginContext context, FileConfiguration configuration, String currentConfigVersion,
                                                   boolean isChildConfig) throws IOException
    {
        boolean requiresRewrite = false;

        ConfigurationSection oreSpawnerSection = configuration.getConfigurationSection("OreSpawner");

        final String OLD_VEIN_ORE_DENSITY = "veinOreDensity";
        final String OLD_MAX_CAVE_WALLS_ORE_DENSITY = "maxCaveWallsOreDensity";

        if (oreSpawnerSection.isSet("newCaveMinClearance"))
        {
            // Drops the obsolete setting with no replacement.
            oreSpawnerSection.set("newCaveMinClearance", null);
        }

        if (oreSpawnerSection.isSet(OLD_VEIN_ORE_DENSITY))
        {
            // Old density values were fractions; example: 0.25 is stored as
            // veinOreDensityPercentage 25.0.
            float veinOreDensity = (float) oreSpawnerSection.getDouble(OLD_VEIN_ORE_DENSITY);
            oreSpawnerSection.set(OLD_VEIN_ORE_DENSITY, null);
            oreSpawnerSection.set("veinOreDensityPercentage", veinOreDensity * 100.0f);
            requiresRewrite = true;
        }

        if (oreSpawnerSection.isSet(OLD_MAX_CAVE_WALLS_ORE_DENSITY))
        {
            // Same fraction-to-percentage conversion as above, under the new key name.
            float maxCaveWallsOreDensity = (float) oreSpawnerSection.getDouble(OLD_MAX_CAVE_WALLS_ORE_DENSITY);
            oreSpawnerSection.set(OLD_MAX_CAVE_WALLS_ORE_DENSITY, null);
            oreSpawnerSection.set("maxCaveWallsOrePercentage", maxCaveWallsOreDensity * 100.0f);
            requiresRewrite = true;
        }

        // Only this exact string is replaced; any other user value is left alone.
        if ("10/50".equals(oreSpawnerSection.getString("maxVeinArcDeviationPerLength")))
        {
            // clean up the ugly default.
            oreSpawnerSection.set("maxVeinArcDeviationPerLength", "10/60");
            requiresRewrite = true;
        }

        // sort out the shape definitions.
        ConfigurationSection oldMaterialDefinitionsSection = configuration.isSet("Definitions") ?
                configuration.getConfigurationSection("Definitions") : null;
        // Both old sections are read before either is removed, since the removal below happens in
        // the same step.
        ConfigurationSection oldCaveLayoutSection = oreSpawnerSection.isSet("newCaveStructureLayout") ?
                oreSpawnerSection.getConfigurationSection("newCaveStructureLayout") : null;

        if (oldMaterialDefinitionsSection != null || oldCaveLayoutSection != null)
        {
            // Only the root writes the new definitions file; children simply drop their old
            // sections.
            if (!isChildConfig)
            {
                if (oldCaveLayoutSection == null)
                    oldCaveLayoutSection = new MemoryConfiguration();

                YamlConfiguration newMaterialDefinitionConfig = new YamlConfiguration();
                ConfigurationSection newDefinitionsSection = newMaterialDefinitionConfig.createSection("Definitions");

                if (oldMaterialDefinitionsSection != null)
                {
                    for (String materialName : oldMaterialDefinitionsSection.getKeys(false))
                    {
                        ConfigurationSection oldMaterialDefinitionSection = oldMaterialDefinitionsSection.getConfigurationSection(materialName);
                        newDefinitionsSection.set(materialName, oldMaterialDefinitionSection);
                    }
                }

                // The old cave layout becomes the layout of an ORE_CAVE_HUB definition alongside
                // the copied material definitions.
                ConfigurationSection newCaveStructureDefinition = newDefinitionsSection.createSection("ORE_CAVE_HUB");
                ConfigurationSection newCaveStructureLayoutDefinition = newCaveStructureDefinition.createSection("layout");

                if (oldCaveLayoutSection != null)
                {
                    for (String materialName : oldCaveLayoutSection.getKeys(false))
                    {
                        List<String> oldMaterialLayout = oldCaveLayoutSection.getStringList(materialName);
                        newCaveStructureLayoutDefinition.set(materialName, oldMaterialLayout);
                    }
                }
                // Saving replaces any existing definitions file with the migrated content.
                newMaterialDefinitionConfig.save(context.getDefinitionsConfigFile());
            }
            // The old sections are removed from this configuration whether or not it is a child.
            oreSpawnerSection.set("newCaveStructureLayout", null);
            configuration.set("Definitions", null);
            requiresRewrite = true;
        }

        if (oreSpawnerSection.isSet("oreDistribution"))
        {
            // Each key under oreDistribution is handled the same way, so ore names are not fixed
            // in advance.
            ConfigurationSection oreDistributionSection = oreSpawnerSection.getConfigurationSection("oreDistribution");

            //must allow for additional materials (that we can't predict) to be defined.
            for (String oreName : oreDistributionSection.getKeys(false))
            {
                ConfigurationSection oreSection = oreDistributionSection.getConfigurationSection(oreName);

                final String OLD_ALLOWED_TO_SPAWN_UNATTACHED_VEINS = "allowedToSpawnUnattachedVeins";
                if (oreSection.isSet(OLD_ALLOWED_TO_SPAWN_UNATTACHED_VEINS))
                {
                    // The old flag's value carries over unchanged under the name orePocketMode.
                    boolean orePocketMode = oreSection.getBoolean(OLD_ALLOWED_TO_SPAWN_UNATTACHED_VEINS);

                    oreSection.set(OLD_ALLOWED_TO_SPAWN_UNATTACHED_VEINS, null);
                    oreSection.set("orePocketMode", orePocketMode);
                    requiresRewrite = true;
                }

                final String OLD_PERCENTAGE = "percentage";
                if (oreSection.isSet(OLD_PERCENTAGE))
                {
                    // Example: a percentage of 0.1 becomes amountPercentage 10.0.
                    float percentage = (float) oreSection.getDouble(OLD_PERCENTAGE);

                    oreSection.set(OLD_PERCENTAGE, null);
                    oreSection.set("amountPercentage", percentage * 100.0f);
                    requiresRewrite = true;
                }

                final String OLD_VEIN_ORE_DENSITY_PERCENTAGE = "veinOreDensity";
                if (oreSection.isSet(OLD_VEIN_ORE_DENSITY_PERCENTAGE))
                {
                    float percentage = (float) oreSection.getDouble(OLD_VEIN_ORE_DENSITY_PERCENTAGE);

                    oreSection.set(OLD_VEIN_ORE_DENSITY_PERCENTAGE, null);
                    oreSection.set("veinOreDensityPercentage", percentage * 100.0f);
                    requiresRewrite = true;
                }

                final String OLD_ALLOWED_TO_SPAWN_STRUCTURES = "allowedToSpawnStructures";
                if (oreSection.isSet(OLD_ALLOWED_TO_SPAWN_STRUCTURES))
                {
                    boolean spawnStructures = oreSection.getBoolean(OLD_ALLOWED_TO_SPAWN_STRUCTURES);
                    oreSection.set(OLD_ALLOWED_TO_SPAWN_STRUCTURES, null);

                    // A false flag is simply removed; a true one is turned into an ORE_CAVE_HUB
                    // impurity entry.
                    if (spawnStructures)
                    {
                        ConfigurationSection impuritiesSection = oreSection.getConfigurationSection("impurities");
                        if (impuritiesSection == null) impuritiesSection = oreSection.createSection("impurities");
                        // An existing ORE_CAVE_HUB impurity is kept as configured rather than
                        // overwritten.
                        if (!impuritiesSection.isSet("ORE_CAVE_HUB"))
                        {
                            ConfigurationSection oreCaveHubSection = impuritiesSection.createSection("ORE_CAVE_HUB");
                            oreCaveHubSection.set("spawnProbabilityPercentage", 10);
                            // Integer division halves the vein length; example: maxVeinLength 31
                            // gives 15, and a missing value reads as 0 and gives 0.
                            oreCaveHubSection.set("frequencyPathBlocks", oreSection.getInt("maxVeinLength") / 2);
                        }
                    }


                    requiresRewrite = true;
                }
            }
        }

        return requiresRewrite;
    }

    /**
     * The presence of the world state folder acts as the marker that the one-time move of .dat
     * files has already been done.
     */
    private static void validateWorldStatePersistence(PluginContext context)
    {
        File worldStateRootFolder = ChunkAreaRequestStateStorage.getConfigRootPath(context.getPlugin());

        if (!worldStateRootFolder.exists())
        {
            // The folder is created before moving so the renamed files have a destination.
            worldStateRootFolder.mkdir();

            // move the world state files from the plugin data folder into the new folder.
            File oldWorldStateLocation = context.getPlugin().getDataFolder();
            File[] allFiles = oldWorldStateLocation.listFiles();

            for (File genericFile : allFiles)
            {
                if (genericFile.isFile() && genericFile.getName().endsWith(".dat"))
                {
                    // Only plain files ending in .dat directly in the data folder are moved;
                    // subfolders and other files stay where they are.
                    genericFile.renameTo(new File(worldStateRootFolder, genericFile.getName()));
                }
            }
        }
    }
}
