/*
 * Immutable record of an impurity material, an integer frequency and a spawn probability
 * percentage. OreDistributionConfig.addImpurity creates these and stores each one under its
 * material.
 */
package com.drabevan.caveoreveins.ore;

import com.drabevan.caveoreveins.blocktypes.GenericMaterial;

public class OreImpurityConfig
{
	private int _frequency;
	private float _spawnProbabilityPercentage;
	private GenericMaterial _material;
	
	public OreImpurityConfig(GenericMaterial material, int frequency, float spawnProbabilityPercentage) {
		_material = material;
		_frequency = frequency;
		_spawnProbabilityPercentage = spawnProbabilityPercentage;
	}
	
	public int getFrequency() {
		return _frequency;
	}
	
	public float getSpawnProbabilityPercentage() {
		return _spawnProbabilityPercentage;
	}
	
	public GenericMaterial getMaterial () {
		return _material;
	}
}
