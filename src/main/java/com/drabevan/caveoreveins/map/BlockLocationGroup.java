package com.drabevan.caveoreveins.map;

import com.drabevan.caveoreveins.blocktypes.GenericMaterial;
import com.drabevan.caveoreveins.contexts.BasicRequestContext;
import com.drabevan.caveoreveins.map.search.BlockLocationSubGroupLinkSearchCriteriaCollection;
import com.drabevan.caveoreveins.map.search.BlockLocationSubGroupSearchCriteriaCollection;
import com.drabevan.caveoreveins.utils.ByRef;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.bukkit.util.Vector;

/*
 * A set of block locations of one request
 */
public class BlockLocationGroup extends HashSet<BlockLocation> {

	private BasicRequestContext _context;

	public BlockLocationGroup(BasicRequestContext context) {
		_context = context;
	}

	public BlockLocationGroup(BasicRequestContext context, BlockLocation location) {
		_context = context;
		add(location);
	}

	public BlockLocationGroup(BasicRequestContext context, Collection<BlockLocation> locations) {
		super(locations);
		_context = context;
	}

	public BasicRequestContext getContext() {
		return _context;
	}

	/*
	 * The mean of the members; null for an empty group
	 */
	public BlockLocation getCenterLocation() {
		if (isEmpty())
			return null;
		Vector sum = new Vector();
		for (BlockLocation member : this) {
			sum.add(member.getVector());
		}
		return new BlockLocation(new Vector(sum.getX() / size(), sum.getY() / size(), sum.getZ() / size()), _context);
	}

	/*
	 * The blocks within the given distance of a member along every axis, without the members when excludeMembers is
	 * set, and only of the given materials when onlyGivenMaterials is set
	 */
	public BlockLocationGroup getNeighbours(boolean excludeMembers, boolean onlyGivenMaterials, Set<GenericMaterial> materials, int distance) {
		BlockLocationGroup neighbours = new BlockLocationGroup(_context);
		for (BlockLocation member : this) {
			for (int deltaX = -distance; deltaX <= distance; deltaX++) {
				for (int deltaY = -distance; deltaY <= distance; deltaY++) {
					for (int deltaZ = -distance; deltaZ <= distance; deltaZ++) {
						BlockLocation neighbour = member.add(deltaX, deltaY, deltaZ);
						if ((!excludeMembers || !contains(neighbour)) && (!onlyGivenMaterials || materials.contains(neighbour.getMaterial())))
							neighbours.add(neighbour);
					}
				}
			}
		}
		return neighbours;
	}

	/*
	 * The unit vector from the cave material blocks next to the group towards the group's center, that is into the
	 * rock; null when no cave material is next to the group
	 */
	public Vector getWhiteToBlackDirection(Set<GenericMaterial> caveMaterials) {
		BlockLocationGroup whiteBlocks = getNeighbours(true, true, caveMaterials, 1);
		if (whiteBlocks.isEmpty())
			return null;
		Vector direction = getCenterLocation().getVector().subtract(whiteBlocks.getCenterLocation().getVector());
		return direction.equals(new Vector()) ? null : direction.normalize();
	}

	/*
	 * Hands the collection, around each member that it accepts as a center, a connected subgroup of each size that it
	 * still asks for. Members owned by one of its excluded owner types, other than its current prospector, take no part.
	 * Stops when the collection aborts or asks for no more sizes; true when a subgroup was accepted
	 */
	public boolean findSubGroup(BlockLocationSubGroupSearchCriteriaCollection<?> collection) {
		ByRef<Boolean> abortEntireSearch = new ByRef<Boolean>(false);
		ByRef<Boolean> validSubGroupCenter = new ByRef<Boolean>(false);
		ByRef<Boolean> subGroupAccepted = new ByRef<Boolean>(false);
		boolean anySubGroupAccepted = false;

		for (BlockLocation center : this) {
			if (collection.getNextRequestedSubGroupSize() == 0)
				break;
			if (isExcluded(center, collection))
				continue;

			collection.validateSubGroupCenterLocation(this, center, abortEntireSearch, validSubGroupCenter);
			if (abortEntireSearch.value)
				break;
			if (!validSubGroupCenter.value)
				continue;

			// sizes are asked for again at every center: a size whose criteria were all disabled is gone
			Set<Integer> triedSizes = new HashSet<Integer>();
			int size;
			while ((size = collection.getNextRequestedSubGroupSize(triedSizes)) > 0) {
				triedSizes.add(size);
				BlockLocationGroup subGroup = getConnectedSubGroup(center, size, collection);
				if (subGroup == null)
					continue;

				collection.processSubGroup(this, subGroup, abortEntireSearch, subGroupAccepted);
				anySubGroupAccepted |= subGroupAccepted.value;
				if (abortEntireSearch.value || subGroupAccepted.value)
					break;
			}
			if (abortEntireSearch.value)
				break;
		}
		return anySubGroupAccepted;
	}

	/*
	 * The search for a link to the collection's destination group: the collection runs the destination side itself
	 */
	public boolean findDirectSubGroupLink(BlockLocationSubGroupLinkSearchCriteriaCollection<?> linkCollection) {
		return findSubGroup(linkCollection);
	}

	/*
	 * The members nearest the center, connected to it, up to the given size; null when too few are connected
	 */
	private BlockLocationGroup getConnectedSubGroup(BlockLocation center, int size, BlockLocationSubGroupSearchCriteriaCollection<?> collection) {
		BlockLocationGroup subGroup = new BlockLocationGroup(_context, center);
		LinkedList<BlockLocation> pending = new LinkedList<BlockLocation>(subGroup);
		while (!pending.isEmpty() && subGroup.size() < size) {
			for (BlockLocation neighbour : new BlockLocationGroup(_context, pending.removeFirst()).getNeighbours(true, false, null, 1)) {
				if (subGroup.size() < size && contains(neighbour) && !isExcluded(neighbour, collection) && subGroup.add(neighbour))
					pending.addLast(neighbour);
			}
		}
		return subGroup.size() == size ? subGroup : null;
	}

	private boolean isExcluded(BlockLocation location, BlockLocationSubGroupSearchCriteriaCollection<?> collection) {
		BlockOwnerType[] excludedOwnerTypes = collection.getExcludedBlockOwnerTypes();
		return excludedOwnerTypes != null && location.getOwnership().hasOtherOwners(collection.getCurrentProspector(), excludedOwnerTypes);
	}
}
