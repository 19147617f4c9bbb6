/*
 * Pairs a source block group with a destination block group. The pair is only stored and read
 * back, and toString shows the centers of both groups.
 */
package com.drabevan.caveoreveins.map;

/*
 * A pair of block groups that a vein can join
 */
public class BlockLocationGroupsLink {

	private BlockLocationGroup _sourceBlockGroup;
	private BlockLocationGroup _destinationBlockGroup;

	public BlockLocationGroupsLink(BlockLocationGroup sourceBlockGroup, BlockLocationGroup destinationBlockGroup) {
		_sourceBlockGroup = sourceBlockGroup;
		_destinationBlockGroup = destinationBlockGroup;
	}

	public BlockLocationGroup getSourceBlockGroup() {
		return _sourceBlockGroup;
	}

	public BlockLocationGroup getDestinationBlockGroup() {
		return _destinationBlockGroup;
	}

	@Override
	public String toString() {
		// getCenterLocation gives null for an empty group, so the text then shows null.
		return String.format("link from %s to %s", _sourceBlockGroup.getCenterLocation(), _destinationBlockGroup.getCenterLocation());
	}
}
