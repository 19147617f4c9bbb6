/*
 * Holds the generation settings for one ore material: Y range, appearance percentage, vein
 * thickness and maximum length, vein density percentage, a pocket-mode flag, and impurity
 * materials keyed by material. The scalar values are fixed at construction, and only the impurity
 * map changes, through addImpurity. CaveOreVein passes the thickness to its block iterator and
 * hands the whole config to the material shuffler.
 */
package com.drabevan.caveoreveins.ore;

import com.drabevan.caveoreveins.blocktypes.GenericMaterial;

import java.util.HashMap;
import java.util.Map;

public class OreDistributionConfig
{
	private GenericMaterial _material;
	private int _minimumY;
	private int _maximumY;
	private float _appearancePercentage;
	private int _veinThickness;
	private int _maximumVeinLength;
	private float _oreVeinDensityPercentage;
	private boolean _orePocketMode;

	private Map<GenericMaterial, OreImpurityConfig> _impurities;

	/**
	 * The constructor parameters take the density percentage before the maximum vein length, the
	 * reverse of the field order, so callers must match this signature.
	 */
	public OreDistributionConfig(GenericMaterial material, int minimumY, int maximumY, float appearancePercentage, int veinThickness, float oreVeinDensityPercentage, int maximumVeinLength, boolean orePocketMode)
	{
		_material = material;
		_minimumY = minimumY;
		_maximumY = maximumY;
		_appearancePercentage = appearancePercentage;
		_veinThickness = veinThickness;
		_maximumVeinLength = maximumVeinLength;
		_oreVeinDensityPercentage = oreVeinDensityPercentage;
		_orePocketMode = orePocketMode;

		_impurities = new HashMap<GenericMaterial, OreImpurityConfig>();
	}
	
	public boolean isOrePocketMode() {
		return _orePocketMode;
	}
	
	public float getOreVeinDensityPercentage() {
		return _oreVeinDensityPercentage;
	}

	public GenericMaterial getMaterial()
	{
		return _material;
	}

	public int getMinimumY()
	{
		return _minimumY;
	}

	public int getMaximumY()
	{
		return _maximumY;
	}

	public float getAppearancePercentage()
	{
		return _appearancePercentage;
	}

	public int getVeinThickness()
	{
		return _veinThickness;
	}

	public int getMaximumVeinLength()
	{
		return _maximumVeinLength;
	}

	/**
	 * Returns the live map, so changes made by callers alter this config.
	 */
	public Map<GenericMaterial, OreImpurityConfig> getImpurities()
	{
		return _impurities;
	}

	public void addImpurity(GenericMaterial material, int frequency, float spawnProbabilityPercentage)
	{
		// Adding a material a second time replaces its earlier impurity entry.
		_impurities.put(material, new OreImpurityConfig(material, frequency, spawnProbabilityPercentage));
	}
}
