/*
 * Chooses the material for each block of an ore vein: the configured ore by default, or, when the
 * density roll fails, an impurity whose spacing from its last placement is met and whose
 * probability roll succeeds. A choice counts as placed only when the next getMaterial call
 * acknowledges it, so undoLastMaterialOffered can cancel it in between. Acknowledged impurities
 * move to the end of the insertion-ordered map, so impurities placed less recently are tried
 * first.
 */
package com.drabevan.caveoreveins.ore;

import com.drabevan.caveoreveins.blocktypes.GenericMaterial;
import com.drabevan.caveoreveins.contexts.BasicRequestContext;
import com.drabevan.caveoreveins.map.BlockLocation;

import java.util.LinkedHashMap;
import java.util.Map;

public class OreveinMaterialShuffler {
	private BasicRequestContext _context;
	private OreDistributionConfig _oreConfig;
	/**
	 * Distance of each impurity's last placement, starting at 0.0, so an impurity becomes eligible
	 * once the distance reaches its frequency.
	 */
	private LinkedHashMap<GenericMaterial, Double> _lastGeneratedImpuritiesMap;
	private GenericMaterial _lastGeneratedMaterial;
	private double _lastGeneratedMaterialDistance;

	public OreveinMaterialShuffler(BasicRequestContext context, OreDistributionConfig oreConfig) {
		_context = context;
		_oreConfig = oreConfig;
		_lastGeneratedImpuritiesMap = new LinkedHashMap<GenericMaterial, Double>();
		for (GenericMaterial impurityMaterial : oreConfig.getImpurities().keySet()) {
			_lastGeneratedImpuritiesMap.put(impurityMaterial, 0.0);
		}
	}

	public GenericMaterial getMaterial(BlockLocation location, double distanceFromOrigin, boolean applySpawnProbabilities, boolean ignoreImpurities) {
		acknowledgeLastMaterialGenerated();
		
		// The default behaviour is to always use the ore material
		GenericMaterial material = _oreConfig.getMaterial();
		
		Float diceRoll = (float)_context.getRandomGenerator().getRandom(0, 100, "vein_ore");
		// A density of 100 always yields ore; otherwise a failed roll, or skipping probabilities,
		// yields an impurity or null, e.g. density 70 with a roll of 85.
		if (_oreConfig.getOreVeinDensityPercentage() != 100 && (!applySpawnProbabilities || diceRoll > _oreConfig.getOreVeinDensityPercentage())) {
			// Not enough dice roll tells us that we should seek for an impurity to use instead
			material = null;
			if (!ignoreImpurities) {
				// One impurity roll, drawn at the first eligible impurity, is compared against
				// each later eligible impurity's probability.
				diceRoll = null;
				for (Map.Entry<GenericMaterial, Double> impurityMaterialEntry : _lastGeneratedImpuritiesMap.entrySet()) {
					GenericMaterial impurityMaterial = impurityMaterialEntry.getKey();
					double lastDistanceGeneratedMaterial = impurityMaterialEntry.getValue();
					OreImpurityConfig impurityConfig = _oreConfig.getImpurities().get(impurityMaterial);
					if (impurityConfig.getSpawnProbabilityPercentage() > 0) {
						// E.g. frequency 5, last placed at 3.0, distance 7.5: 4.5 < 5, so skipped.
						if (distanceFromOrigin - lastDistanceGeneratedMaterial >= impurityConfig.getFrequency()) {
							if (diceRoll == null) {
								diceRoll = (float)_context.getRandomGenerator().getRandom(0, 100, "vein_impurity");
							}
							if (diceRoll <= impurityConfig.getSpawnProbabilityPercentage()) {
								material = impurityMaterial;
								break;
							}
						}
					}
				}
			}
		}

		// Kept pending, not counted for spacing, until the next call acknowledges it.
		_lastGeneratedMaterial = material;
		_lastGeneratedMaterialDistance = distanceFromOrigin;
		return material;
	}
	
	public void undoLastMaterialOffered() {
		_lastGeneratedMaterial = null;
	}
	
	private void acknowledgeLastMaterialGenerated() {
		if (_lastGeneratedMaterial != null && _lastGeneratedImpuritiesMap.containsKey(_lastGeneratedMaterial)) {
			// Removing before re-adding moves the entry to the end of the iteration order.
			_lastGeneratedImpuritiesMap.remove(_lastGeneratedMaterial);
			_lastGeneratedImpuritiesMap.put(_lastGeneratedMaterial, _lastGeneratedMaterialDistance);
		}
		
		_lastGeneratedMaterial = null;
	}
}
