package com.drabevan.caveoreveins.map.search;

/**
 * 
 * Specialized subgroup search criteria, enables proximity search and lookup for pairs of source and destination blocks.
 */
public class BlockLocationSubGroupLinkSearchCriteria extends BlockLocationSubGroupSearchCriteria {
	
	private int _maxLinkLength;
	
	public BlockLocationSubGroupLinkSearchCriteria(Object searchId, int subGroupSize, int maxLinkLength) {
		super (searchId, subGroupSize);
		_maxLinkLength = maxLinkLength;
	}
	
	public int getMaxLinkLength() {
		return _maxLinkLength;
	}
	
	
	
	
}
