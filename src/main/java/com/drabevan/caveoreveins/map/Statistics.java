package com.drabevan.caveoreveins.map;

import com.drabevan.caveoreveins.blocktypes.GenericMaterial;
import com.drabevan.caveoreveins.cave.Cave;
import com.drabevan.caveoreveins.contexts.BasicRequestContext;
import com.drabevan.caveoreveins.utils.LoggerLevel;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/*
 * Class to track sets of block locations and distribution/density of their respective materials
 */
public class Statistics {

	/*
	 * How to handle block and material restrictions on adds (not used on update)
	 */
	public static enum AddBehaviour {
		StatisticsOnly,
		UpdateBlockRestriction,
		UpdateMaterialRestriction,
		UpdateAllRestrictions
	}
	
	private Map<GenericMaterial, Long> _materialCount;
	private BasicRequestContext _context;
	private long _totalCount;
	private Set<BlockLocation> _blockRestriction;
	private Set<GenericMaterial> _statisticsMaterials;
	private StatisticsType _statType;
	private Object _id;
	private boolean _isRegisteredWithBlockManager;
	
	/*
	 * Track if this stats object has been passed to a block manager
	 */
	public boolean isRegisteredWithBlockManager(){
		return _isRegisteredWithBlockManager;
	}
	
	public void setRegisteredWithBlockManager(){
		// Once set, this flag is never cleared.
		_isRegisteredWithBlockManager = true;
	}
	
	public StatisticsType getStatisticsType(){
		return _statType;
	}
	
	public Object getId(){
		return _id;
	}
	
	public Set<BlockLocation> getBlockRestriction(){
		return _blockRestriction;
	}
	
	public long getTotalCount(){
		return _totalCount;
	}
	
	/*
	 * If a material restriction is set, asking for a material outside it throws.
	 * Materials that have not been counted yet return 0
	 */
	public long getMaterialCount(GenericMaterial material){
		// A null material restriction accepts every material.
		if (_statisticsMaterials != null && !_statisticsMaterials.contains(material))
			throw new IllegalArgumentException("Statistics retrieval failed for material id " + material + ". This type has not been registered.");
		
		Long materialBlockCount = _materialCount.get(material);
		if (materialBlockCount == null)
			return 0;
		
		return materialBlockCount;
	}
	
	/*
	 * Get the percentage coverage of a material within the blockset. Percentages are normalised
	 * between 0 and 1, not 1 and 100
	 */
	public float getMaterialDensity(GenericMaterial material){
		// With no counted blocks this is 0f / 0, which gives NaN rather than throwing. Example: 25
		// of 200 blocks gives 0.125.
		return ((float)getMaterialCount(material)) / _totalCount;
	}
	
	/*
	 * Combined coverage of a collection of materials within the blockset, normalised between 0 and 1
	 */
	public float getMaterialDensity(Collection<GenericMaterial> materials){
		float materialsCount = 0;
		for(GenericMaterial material : materials){
			materialsCount += getMaterialCount(material);
		}
		
		// Counts are summed as a float before dividing. An empty collection gives 0, or NaN when
		// the total is 0.
		return materialsCount / _totalCount;
	}
	
	/*
	 * - If blockRestriction is set, only blocks inside it are counted.
	 *   - If materialRestriction is set, then the block location material registered here
	 *   	will be ignored if the block is from a material not in the restriction
	 */
	public Statistics(
		BasicRequestContext context, 
		StatisticsType statType, 
		Object identifier, 
		Set<BlockLocation> blockRestriction, 
		Set<GenericMaterial> statisticsMaterials,
		boolean populate
	){
		_context = context;
		_id = identifier;
		_statType = statType;
		_blockRestriction = blockRestriction;
		_statisticsMaterials = statisticsMaterials;
		_materialCount = new HashMap<GenericMaterial, Long>();
		if (populate)
			populateStatistics();
	}

	public void addBlockMaterial(BlockLocation location, AddBehaviour behaviour){
		GenericMaterial addedMaterial = location.getMaterial();
		addBlockMaterial(location, addedMaterial, behaviour);
	}
	
	/*
	 * This is how to manually add a block material. Unless the behaviour extends a restriction, blocks or
	 * materials outside that restriction are not counted. Extending the block restriction with a block
	 * already in it is not counted either
	 */
	public void addBlockMaterial(BlockLocation location, GenericMaterial material, AddBehaviour behaviour){
		
		boolean failed = false;
		// The defined behaviour decides whether the material restriction is extended or enforced
		if (behaviour == AddBehaviour.UpdateMaterialRestriction || behaviour == AddBehaviour.UpdateAllRestrictions){
			if (_statisticsMaterials == null)
				_statisticsMaterials = new HashSet<GenericMaterial>();
			// The material restriction is extended before the block checks below. It stays
			// extended even if the block is rejected or the null-location check throws.
			_statisticsMaterials.add(material);
		}
		else{
			if (_statisticsMaterials != null && !(_statisticsMaterials.contains(material)))
				failed = true;
		}
		
		// The defined behaviour decides whether the block restriction is extended or enforced
		if (behaviour == AddBehaviour.UpdateBlockRestriction || behaviour == AddBehaviour.UpdateAllRestrictions){
			if (location == null)
				throw new IllegalArgumentException("Statistics received a null location for registration");
			else{
				if (_blockRestriction == null){
					_blockRestriction = new HashSet<BlockLocation>();
					// The first block of a newly created restriction is counted.
					_blockRestriction.add(location);
				}
				else{
					// A duplicate is not counted twice, so the counts stay one per location.
					if (_blockRestriction.contains(location))
						failed = true;
					else
						_blockRestriction.add(location);
				}
			}
		}
		else{
			// With a block restriction set, a null location is never contained, so it is not
			// counted.
			if (_blockRestriction != null && !_blockRestriction.contains(location))
				failed = true;
		}
		
		if (!failed){
			setMaterialCount(material, 1);
			_totalCount++;
		}
	}
	
	/*
	 * For when the material has changed, without registering the block location itself.
	 * The old material is read from the location
	 */
	public void updateBlockMaterial(BlockLocation location, GenericMaterial newMaterial){
		
		if (_blockRestriction != null && !_blockRestriction.contains(location))
			return;
		
		GenericMaterial oldMaterial = location.getMaterial();
		// The old material is read from the location, so this must run before the location's
		// material changes. Passing null skips the second block-restriction check, which was
		// already done above.
		updateBlockMaterial(null, oldMaterial, newMaterial);
	}
	
	/*
	 *	Update the statistics for an updated block material. Does not forcibly add block, just updates material counts
	 *
	 */
	public void updateBlockMaterial(BlockLocation location, GenericMaterial oldMaterial, GenericMaterial newMaterial){
		
		// A null location skips the block restriction and updates the counts anyway.
		if (_blockRestriction != null && location != null && !_blockRestriction.contains(location))
			return;
		
		// Each side is counted only if it is inside the material restriction. When only the new
		// material qualifies, the total grows by one.
		if (_statisticsMaterials == null || _statisticsMaterials.contains(oldMaterial)){
			// This throws if the old material was never counted. That happens before the total is
			// decremented, so the total stays unchanged.
			setMaterialCount(oldMaterial, -1);
			_totalCount--;
		}
		
		if (_statisticsMaterials == null || _statisticsMaterials.contains(newMaterial)){
			setMaterialCount(newMaterial, 1);
			_totalCount++;
		}
	}
	
	private void populateStatistics(){
		
		if (_blockRestriction != null){
			for(BlockLocation location : _blockRestriction){
				// StatisticsOnly leaves the set being iterated unmodified. Each location counts
				// unless its material is outside the material restriction.
				addBlockMaterial(location, AddBehaviour.StatisticsOnly);
			}
		}
		else{
			BlockLocation minLocation = _context.getMinimumLocation();
			BlockLocation maxLocation = _context.getMaximumLocation();
			BlockLocation currLocation = minLocation;
			
			// The loop advances before adding, so the minimum location is counted here first.
			addBlockMaterial(currLocation, AddBehaviour.StatisticsOnly);
			
			while ((currLocation = (currLocation.getNextIterativeBlock(
				minLocation, 
				maxLocation, 
				BlockLocation.IterationOptions.HighestNonAirBlockChecks
			))) != null)
			{
				addBlockMaterial(currLocation, AddBehaviour.StatisticsOnly);
			}
		}
	}

	public String toString(){
		return String.format("Statistics %s - %s", _statType, _id);
	}
	
	public String getReport(){
		String report = toString() + _context.getNewLine() + 
			"    total blocks: " + _totalCount + _context.getNewLine();
		
		// The keys come only from counted materials, so getMaterialCount never throws here.
		// Materials updated down to 0 still appear.
		for(GenericMaterial material : _materialCount.keySet()){
			report += String.format(
					"    -%s: %d (%f)%s", 
					material, 
					getMaterialCount(material), 
					getMaterialDensity(material),
					_context.getNewLine());
		}
		
		return report;
	}
	
	private void setMaterialCount(GenericMaterial material, int deltaValue){
		Long materialCount = _materialCount.get(material);
		if (materialCount == null)
			materialCount = 0L;
		materialCount += deltaValue;
		// It throws before the put, so the stored count is left unchanged.
		if (materialCount < 0)
			throw new IllegalStateException("Statistics reached below 0 for material " + material);
		_materialCount.put(material, materialCount);
	}
	
	public static Statistics getGlobalOreStatistics(BasicRequestContext context, boolean populateIfNotAvailable){
		context.logMessage(LoggerLevel.Debug, "Initialising global stats");
		Statistics stats = context.getBlockLocationManager().getStatistics(StatisticsType.GlobalOre);
		if (stats == null){
			stats = new Statistics(
				context, 
				StatisticsType.GlobalOre, 
				null, 
				null, 
				context.getCombinedOreAndOreReplaceableMaterials(), 
				populateIfNotAvailable);
					
			// An unpopulated instance is not attached. Each later call then builds a fresh one.
			if (populateIfNotAvailable){
				context.getBlockLocationManager().attachStatistics(stats);
			}
		}
		return stats;
	}
	
	public static Statistics getCaveShellOreStatistics(BasicRequestContext context, Cave cave){
		Statistics stats = context.getBlockLocationManager().getStatistics(StatisticsType.CaveShellOre, cave);
		if (stats == null){
			stats = new Statistics(
				context, 
				StatisticsType.CaveShellOre, 
				cave, 
				cave.getCaveShell(), 
				context.getCombinedOreAndOreReplaceableMaterials(), 
				true);
			
			// Cave shell statistics are always populated and attached on first request.
			context.getBlockLocationManager().attachStatistics(stats);
		}
		return stats;
	}
}
