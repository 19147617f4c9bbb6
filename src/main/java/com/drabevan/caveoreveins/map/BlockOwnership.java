package com.drabevan.caveoreveins.map;

import java.util.HashMap;
import java.util.HashSet;

/*
 * The owners that claimed a block, by type
 */
public class BlockOwnership {

	private HashMap<BlockOwnerType, HashSet<Object>> _owners = new HashMap<BlockOwnerType, HashSet<Object>>();

	public void addOwner(BlockOwnerType type, Object owner) {
		_owners.computeIfAbsent(type, t -> new HashSet<Object>()).add(owner);
	}

	/*
	 * True when the block has an owner of one of the given types other than self
	 */
	public boolean hasOtherOwners(Object self, BlockOwnerType... types) {
		for (BlockOwnerType type : types) {
			for (Object owner : _owners.getOrDefault(type, new HashSet<Object>())) {
				if (owner != self)
					return true;
			}
		}
		return false;
	}
}
