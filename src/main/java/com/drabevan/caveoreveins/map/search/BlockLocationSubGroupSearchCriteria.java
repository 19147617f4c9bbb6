/*
 * Holds a search id and a requested subgroup size, plus a disabled flag that starts false and can
 * only be switched on.
 */
package com.drabevan.caveoreveins.map.search;

/**
 * 
 * Subgroup search criteria.
 *
 */
public class BlockLocationSubGroupSearchCriteria {

	private Object _searchId;	
	private boolean _isDisabled;
	private int _subGroupSize;
	
	public BlockLocationSubGroupSearchCriteria (Object searchId, int subGroupSize) {
		_subGroupSize = subGroupSize;
		_searchId = searchId;
	}
	
	public boolean isDisabled() {
		return _isDisabled;
	}
	
	public int getSubGroupSize() {
		return _subGroupSize;
	}
	
	public Object getSearchId() {
		return _searchId;
	}
	
	/**
	 * There is no way to clear the flag again, so a disabled criteria object stays disabled for
	 * good.
	 */
	public void setDisabled() {
		_isDisabled = true;
	}
	
}
