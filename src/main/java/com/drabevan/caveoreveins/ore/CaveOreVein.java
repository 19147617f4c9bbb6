/*
 * Traces one ore vein from a source endpoint group to a destination endpoint group, picking a
 * material for each traversed block and writing it only when every block the placement affects
 * passes ownership and material checks. plotVein drives the whole process: a BlockIterator yields
 * locations tagged as endpoint or mid-path, an OreveinMaterialShuffler chooses the material, and
 * rejected choices are handed back to the shuffler. The results build up in two collections that
 * start empty and are returned by the getters. At the end every plotted block receives this vein
 * as an OreVein owner.
 */
package com.drabevan.caveoreveins.ore;

import com.drabevan.caveoreveins.blocktypes.GenericMaterial;
import com.drabevan.caveoreveins.cave.CaveBlockLocationGroup;
import com.drabevan.caveoreveins.contexts.BasicRequestContext;
import com.drabevan.caveoreveins.map.BlockLocation;
import com.drabevan.caveoreveins.map.BlockLocationGroup;
import com.drabevan.caveoreveins.map.BlockOwnerType;
import com.drabevan.caveoreveins.map.BlockOwnership;
import com.drabevan.caveoreveins.map.iterator.BlockIterator;
import com.drabevan.caveoreveins.map.iterator.BlockIteratorLocationState;
import com.drabevan.caveoreveins.utils.LoggerLevel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CaveOreVein
{
	private BasicRequestContext _context;
	private OreDistributionConfig _oreDistributionConfig;

	private BlockLocationGroup _sourceEndpointBlockGroup;
	private BlockLocationGroup _destinationEndpointBlockGroup;
	private CaveBlockLocationGroup _sourceParentBlockGroup;
	private CaveBlockLocationGroup _destinationParentBlockGroup;
	/**
	 * Blocks claimed by the vein: committed path blocks plus endpoint neighbours that passed
	 * validation.
	 */
	private BlockLocationGroup _plottedVeinLocations;
	/**
	 * Distinct materials actually written along the path; endpoint neighbours add nothing here.
	 */
	private HashSet<GenericMaterial> _plottedVeinMaterials;

	public CaveOreVein(OreDistributionConfig oreDistributionConfig, CaveBlockLocationGroup sourceParentBlockGroup, BlockLocationGroup sourceEndpointBlockGroup, CaveBlockLocationGroup destinationParentBlockGroup, BlockLocationGroup destinationEndpointBlockGroup)
	{
		_oreDistributionConfig = oreDistributionConfig;
		// The context is read from the source endpoint group, so that argument must be non-null
		// for construction to succeed.
		_context = sourceEndpointBlockGroup.getContext();

		_sourceEndpointBlockGroup = sourceEndpointBlockGroup;
		_destinationEndpointBlockGroup = destinationEndpointBlockGroup;
		_sourceParentBlockGroup = sourceParentBlockGroup;
		_destinationParentBlockGroup = destinationParentBlockGroup;

		_plottedVeinLocations = new BlockLocationGroup(_context);
		_plottedVeinMaterials = new HashSet<GenericMaterial>();
	}

	public void plotVein()
	{
		_context.logMessage(LoggerLevel.Detailed, "Plotting vein");

		BlockIterator iterator = new BlockIterator(_sourceEndpointBlockGroup, _destinationEndpointBlockGroup, _oreDistributionConfig.getVeinThickness());
		OreveinMaterialShuffler materialShuffler = new OreveinMaterialShuffler(_context, _oreDistributionConfig);
		BlockIteratorLocationState currentIteratorLocation;
		int blockCount = 0;
		int setBlocks = 0;
		while ((currentIteratorLocation = iterator.getNext()) != null) {
			BlockLocation currentLocation = currentIteratorLocation.getLocation();
			GenericMaterial currentMaterial;
			switch (currentIteratorLocation.getLocationType()) {
			case StartGroupLocation:
			case EndGroupLocation:
				// Endpoint and mid-path locations pass opposite boolean flags to the shuffler; a
				// null result means this location is left unchanged.
				currentMaterial = materialShuffler.getMaterial(currentLocation, currentIteratorLocation.getDistanceFromOrigin(), false, true);
				break;
			case MidPath:
				currentMaterial = materialShuffler.getMaterial(currentLocation, currentIteratorLocation.getDistanceFromOrigin(), true, false);
				break;
			default:
				// Any other location type aborts plotting partway, leaving earlier committed
				// blocks in place.
				throw new RuntimeException("Unsupported iterator location type");
			}
			
			// Counts every visited location, placed or not, as the denominator of the logged
			// density.
			blockCount++;
					
			if (currentMaterial != null) {
				// Incremented before validation, so it also counts offers that are later undone;
				// 40 visited with 10 offers logs 0.25.
				setBlocks++;
				// The call with true supplies only the affected locations and materials for
				// checking; the call with false below supplies the result that is recorded.
				HashMap<BlockLocation, GenericMaterial> locationsToBeUpdated = currentLocation.setMaterial(currentMaterial, true);
				// An empty map counts as a failure, so the offer is undone.
				boolean validationsPassed = !locationsToBeUpdated.isEmpty();
				if (validationsPassed) {
					for (Map.Entry<BlockLocation, GenericMaterial> locationToBeUpdated : locationsToBeUpdated.entrySet()) {
						// Stops at the first affected block that fails.
						validationsPassed &= validateBlockMaterial(locationToBeUpdated.getKey(), locationToBeUpdated.getValue());
						if (!validationsPassed) {
							break;
						}
					}
				}
								
				if (validationsPassed) {
					locationsToBeUpdated = currentLocation.setMaterial(currentMaterial, false);
					_plottedVeinLocations.addAll(locationsToBeUpdated.keySet());
					_plottedVeinMaterials.addAll(locationsToBeUpdated.values());
				} else {
					// The shuffler is told that its last material was not placed.
					materialShuffler.undoLastMaterialOffered();
				}
			}
		}

		// After the path is done, neighbours of each non-null endpoint group within the context's
		// endpoint clearance are gathered.
		BlockLocationGroup endpointsNeighbours = new BlockLocationGroup(_context);
		if (_sourceEndpointBlockGroup != null) {
			endpointsNeighbours.addAll(_sourceEndpointBlockGroup.getNeighbours(true, false, null, _context.getNewOreVeinEndpointClearance()));
		}
		if (_destinationEndpointBlockGroup != null) {
			endpointsNeighbours.addAll(_destinationEndpointBlockGroup.getNeighbours(true, false, null, _context.getNewOreVeinEndpointClearance()));
		}
		
		// Add vein endpoints, making sure they don't belong to anything else
		for (BlockLocation endpointNeighbour : endpointsNeighbours) {
			// Neighbours are claimed only if they validate against their current material; their
			// material is not changed.
			if (validateBlockMaterial(endpointNeighbour, endpointNeighbour.getMaterial())) {
				_plottedVeinLocations.add(endpointNeighbour);
			}
		}

		// Ownership is added only after both the path and the endpoint neighbours are collected.
		for (BlockLocation veinBlock : _plottedVeinLocations) {
			veinBlock.getOwnership().addOwner(BlockOwnerType.OreVein, this);
		}

		// With no visited locations this is 0.0/0 in double arithmetic, which yields NaN rather
		// than an exception.
		double distribution = (double)setBlocks / blockCount;
		_context.logMessage(LoggerLevel.Detailed, "Vein plotted. Density: %f", distribution);
	}

	public BlockLocationGroup getPlottedVeinLocations()
	{
		return _plottedVeinLocations;
	}
	
	public Set<GenericMaterial> getPlottedVeinMaterials() {
		return _plottedVeinMaterials;
	}
	
	/**
	 * Passes when no owner other than this vein holds the block as conglomerate, vein or cave, and
	 * the block's existing material is in the context's combined ore and ore-replaceable set.
	 */
	private boolean validateBlockMaterial(BlockLocation location, GenericMaterial material) {
		BlockOwnership blockOwnership = location.getOwnership();
		boolean isValid = !blockOwnership.hasOtherOwners(this, BlockOwnerType.MaterialConglomerate, BlockOwnerType.OreVein, BlockOwnerType.Cave);
		if (isValid) {
			GenericMaterial existingMaterial = location.getMaterial();
			isValid = (_context.getCombinedOreAndOreReplaceableMaterials().contains(existingMaterial)); 
		}
		return isValid;
	}

	@Override
	public String toString()
	{
		return String.format("linked ore vein of %s starting at %s and ending at %s", _oreDistributionConfig.getMaterial(), _sourceEndpointBlockGroup, _destinationEndpointBlockGroup);
	}
}
