/*
 * Keeps the ore veins registered for one cave and measures ore density in that cave's shell to
 * decide whether it can take more. Shell statistics are fetched once at construction and are read
 * by both density queries. Each registerNewVein overload builds a CaveOreVein from this cave's
 * shell, adds it to the owned list and returns it unplotted, so the caller must invoke plotVein.
 */
package com.drabevan.caveoreveins.ore;

import com.drabevan.caveoreveins.blocktypes.GenericMaterial;
import com.drabevan.caveoreveins.cave.Cave;
import com.drabevan.caveoreveins.cave.CaveBlockLocationGroup;
import com.drabevan.caveoreveins.contexts.BasicRequestContext;
import com.drabevan.caveoreveins.map.BlockLocation;
import com.drabevan.caveoreveins.map.BlockLocationGroup;
import com.drabevan.caveoreveins.map.BlockLocationGroupsLink;
import com.drabevan.caveoreveins.map.Statistics;
import com.drabevan.caveoreveins.utils.LoggerLevel;

import java.util.ArrayList;
import java.util.Arrays;

public class CaveOreVeins
{
	private Cave _cave;
	private Statistics _caveShellStatistics;
	private BasicRequestContext _context;
	private ArrayList<CaveOreVein> _oreVeinsOwned;

	public CaveOreVeins(Cave cave)
	{
		_context = cave.getContext();
		_cave = cave;
		_oreVeinsOwned = new ArrayList<CaveOreVein>();
		// Obtained once here and reused by every density query.
		_caveShellStatistics = Statistics.getCaveShellOreStatistics(_context, _cave);
	}
	
	public Cave getCave() {
		return _cave;
	}
	
	/**
	 * With a maximum of 0.05, a density of 0.03 allows more veins; a density of exactly 0.05 does
	 * not.
	 */
	public boolean supportsMoreVeins() {
		return getShellOreDensity() < _context.getMaxCaveShellOreDensity();
	}
	
	public CaveBlockLocationGroup getShell() {
		return _cave.getCaveShell();
	}
	
	public float getShellOreDensity() {
		// Measures the combined density of every material keyed in the ore distribution map.
		return _caveShellStatistics.getMaterialDensity(_context.getOreDistributionMap().keySet());
	}
	
	public float getShellOreDensity(GenericMaterial material) {
		return _caveShellStatistics.getMaterialDensity(material);
	}

	public CaveOreVein registerNewVein(OreDistributionConfig oreDistributionConfig, BlockLocationGroupsLink link, CaveOreVeins otherCaveOreVeins)
	{
		_context.logMessage(LoggerLevel.Debug, "Registered new ore vein between two caves: %s", link);
		// The other cave's shell becomes the destination parent, and the link supplies both
		// endpoint groups.
		CaveOreVein newOreVein = new CaveOreVein(oreDistributionConfig, _cave.getCaveShell(), link.getSourceBlockGroup(), otherCaveOreVeins._cave.getCaveShell(), link.getDestinationBlockGroup());
		_oreVeinsOwned.add(newOreVein);
		return newOreVein;
	}

	public CaveOreVein registerNewVein(OreDistributionConfig oreDistributionConfig, BlockLocationGroup sourceCaveBlockGroup, BlockLocation destinationBlock)
	{
		_context.logMessage(LoggerLevel.Debug, "Registering new standalone ore vein from %s to %s", sourceCaveBlockGroup, destinationBlock);
		// A standalone vein has no destination parent, and its destination endpoint is a one-block
		// group.
		CaveOreVein newOreVein = new CaveOreVein(oreDistributionConfig, _cave.getCaveShell(), sourceCaveBlockGroup, null, new BlockLocationGroup(_context, Arrays.asList(destinationBlock)));
		_oreVeinsOwned.add(newOreVein);
		return newOreVein;
	}
	
	@Override
	public String toString() {
		return "ore " + _cave.toString();
	}
}
