/*
 * Bundles the search event arguments of a source subgroup and a destination subgroup with the link
 * between their groups, so that one handler call can act on both sides. Accepting a finding,
 * disabling criteria and aborting the search are each passed on to the two wrapped argument
 * objects, except that abortDestinationSearch touches only the destination. The link's search
 * criteria are read from the destination side only.
 */
package com.drabevan.caveoreveins.map.search;

import com.drabevan.caveoreveins.map.BlockLocationGroupsLink;

/**
 * Arguments for subgroup link search event.
 *
 */
public class BlockLocationSubGroupLinkSearchEventArgs {

	private BlockLocationGroupsLink _blockGroupLink;
	private BlockLocationSubGroupSearchEventArgs _sourceSubGroupSearchEvArgs;
	private BlockLocationSubGroupSearchEventArgs _destinationSubGroupSearchEvArgs;
	
	public BlockLocationSubGroupLinkSearchEventArgs (BlockLocationSubGroupSearchEventArgs sourceSubGroupSearchEvArgs, BlockLocationSubGroupSearchEventArgs destinationSubGroupSearchEvArgs, BlockLocationGroupsLink blockGroupLink) {
		_blockGroupLink = blockGroupLink;
		_sourceSubGroupSearchEvArgs = sourceSubGroupSearchEvArgs;
		_destinationSubGroupSearchEvArgs = destinationSubGroupSearchEvArgs;
	}
	
	public BlockLocationGroupsLink getSubGroupLink() {
		return _blockGroupLink;
	}
	
	public BlockLocationSubGroupLinkSearchCriteria getSubGroupLinkSearchCriteria() {
		// The destination's criteria must be a BlockLocationSubGroupLinkSearchCriteria, or this
		// cast throws ClassCastException.
		return (BlockLocationSubGroupLinkSearchCriteria) _destinationSubGroupSearchEvArgs.getSearchCriteria();
	}
	
	/**
	 * Marks both sides as accepted, destination first, so each side's wasFindingAccepted returns
	 * true afterwards.
	 */
	public void acceptFinding() {
		_destinationSubGroupSearchEvArgs.acceptFinding();
		_sourceSubGroupSearchEvArgs.acceptFinding();
	}
	
	public void disableSourceAndDestinationSearchCriteria() {
		_sourceSubGroupSearchEvArgs.disableSearchCriteria();
		_destinationSubGroupSearchEvArgs.disableSearchCriteria();
	}
	
	public void abortSourceAndDestinationSearch() {
		_sourceSubGroupSearchEvArgs.abortSearch();
		_destinationSubGroupSearchEvArgs.abortSearch();
	}
	
	/**
	 * Leaves the source search running while the destination search is flagged as aborted.
	 */
	public void abortDestinationSearch() {
		_destinationSubGroupSearchEvArgs.abortSearch();
	}

}
