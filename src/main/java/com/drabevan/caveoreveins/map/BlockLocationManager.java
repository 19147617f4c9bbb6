package com.drabevan.caveoreveins.map;

import com.drabevan.caveoreveins.blocktypes.GenericMaterial;
import com.drabevan.caveoreveins.utils.Tuple2;

import java.util.HashMap;
import java.util.LinkedHashMap;

/*
 * Keeps, for one request, the ownership of block locations and the statistics kept up to date on material changes
 */
public class BlockLocationManager {

	private HashMap<BlockLocation, BlockOwnership> _ownerships = new HashMap<BlockLocation, BlockOwnership>();
	private LinkedHashMap<Tuple2<StatisticsType, Object>, Statistics> _statistics = new LinkedHashMap<Tuple2<StatisticsType, Object>, Statistics>();

	public BlockOwnership getOwnership(BlockLocation location) {
		return _ownerships.computeIfAbsent(location, l -> new BlockOwnership());
	}

	public Statistics getStatistics(StatisticsType type) {
		return getStatistics(type, null);
	}

	public Statistics getStatistics(StatisticsType type, Object id) {
		return _statistics.get(new Tuple2<StatisticsType, Object>(type, id));
	}

	/*
	 * From now on every material change made through BlockLocation.setMaterial updates these statistics
	 */
	public void attachStatistics(Statistics stats) {
		stats.setRegisteredWithBlockManager();
		_statistics.put(new Tuple2<StatisticsType, Object>(stats.getStatisticsType(), stats.getId()), stats);
	}

	/*
	 * Called before the location's material is changed, while the old material can still be read
	 */
	public void updateStatistics(BlockLocation location, GenericMaterial newMaterial) {
		for (Statistics stats : _statistics.values()) {
			stats.updateBlockMaterial(location, newMaterial);
		}
	}
}
