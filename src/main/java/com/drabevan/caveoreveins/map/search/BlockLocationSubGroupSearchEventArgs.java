/*
 * Carries one found subgroup and the criteria it was searched for, together with two flags the
 * handler can set: accepted and aborted. Both flags start false, and no method resets them.
 */
package com.drabevan.caveoreveins.map.search;

import com.drabevan.caveoreveins.map.BlockLocationGroup;

/**
 * Subgroup arguments for search operation.
 *
 */
public class BlockLocationSubGroupSearchEventArgs {

	private BlockLocationSubGroupSearchCriteria _subGroupSearchCriteria;
	private boolean _markedAsAccepted;
	private BlockLocationGroup _subGroup;
	/**
	 * Stays true once set, since no method here clears it.
	 */
	private boolean _isSearchAborted;
	
	public BlockLocationSubGroupSearchEventArgs(BlockLocationSubGroupSearchCriteria subGroupSearchCriteria, BlockLocationGroup subGroup) {
		_subGroupSearchCriteria = subGroupSearchCriteria;
		_subGroup = subGroup;
	}
	
	public BlockLocationSubGroupSearchCriteria getSearchCriteria() {
		return _subGroupSearchCriteria;
	}
	
	public void acceptFinding() {
		_markedAsAccepted = true;
	}
	
	public boolean wasFindingAccepted() {
		return _markedAsAccepted;
	}
	
	/**
	 * Changes the shared criteria object itself, so any collection holding it sees it as disabled.
	 */
	public void disableSearchCriteria() {
		_subGroupSearchCriteria.setDisabled();
	}
	
	/**
	 * Returns the subgroup given to the constructor.
	 */
	public BlockLocationGroup getSubGroup() {
		return _subGroup;
	}

	/**
	 * Marks the search as aborted.
	 * isSearchAborted method will return true after you invoke abortSearch method.
	 */
	public void abortSearch() {
		_isSearchAborted = true;
	}	
	
	public boolean isSearchAborted() {
		return _isSearchAborted;
	}

}
