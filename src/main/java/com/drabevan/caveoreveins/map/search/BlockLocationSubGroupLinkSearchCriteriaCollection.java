/*
 * Finds pairs of subgroups, one in the source group this collection searches and one in a separate
 * destination group, that lie close enough and point the right way to form a link. For each
 * accepted source subgroup, processSubGroup runs a nested search of the destination group through
 * an anonymous inner collection. The two searches share the ByRef fields: the outer search resets
 * and fills them before calling findSubGroup, the inner search writes its outcome into them, and
 * the outer search reads them back once findSubGroup returns. Iteration counts are kept separately
 * for the source and destination searches.
 */
package com.drabevan.caveoreveins.map.search;

import com.drabevan.caveoreveins.contexts.BasicRequestContext;
import com.drabevan.caveoreveins.map.BlockLocation;
import com.drabevan.caveoreveins.map.BlockLocationGroup;
import com.drabevan.caveoreveins.map.BlockLocationGroupsLink;
import com.drabevan.caveoreveins.utils.ByRef;

import java.util.Map;

import org.bukkit.util.Vector;

public class BlockLocationSubGroupLinkSearchCriteriaCollection <TSearchCriteria extends BlockLocationSubGroupLinkSearchCriteria> extends BlockLocationSubGroupSearchCriteriaCollection<TSearchCriteria> {

	/**
	 * Source subgroup currently being paired; the inner search measures its distances and angles
	 * against this value.
	 */
	private final ByRef<BlockLocationGroup> _sourceSubGroup;
	/**
	 * Set by the inner search when any destination subgroup forms an accepted link with the
	 * current source subgroup.
	 */
	private final ByRef<Boolean> _sourceSubGroupAccepted;
	/**
	 * Set by the inner search when processSubGroupsLink asks to abort; it is then copied into the
	 * source search's abort flag.
	 */
	private final ByRef<Boolean> _sourceAbortOperation;
	
	private final BlockLocationGroup _destinationGroup;
	private final BlockLocation _referenceSourceCenter;
	private final BlockLocation _referenceDestinationCenter;
	private BasicRequestContext _context;
	/**
	 * Reused for every source subgroup: it is cleared and given only the current source criteria
	 * before each destination search.
	 */
	private BlockLocationSubGroupSearchCriteriaCollection<BlockLocationSubGroupLinkSearchCriteria> _destinationSearchCriteriaCollection;
	private long _destinationStatisticsIterations;
	/**
	 * Makes the reference-centre distance check run once, on the first source centre that passes
	 * the base validation.
	 */
	private boolean _referenceDistanceChecksPerformed;
	
	public BlockLocationSubGroupLinkSearchCriteriaCollection (BasicRequestContext context, BlockLocationGroup destinationGroup, BlockLocation sourceCenterReferenceLocation, BlockLocation destinationCenterReferenceLocation) {
		
		_destinationGroup = destinationGroup;
		_context = context;
		_referenceDestinationCenter = destinationCenterReferenceLocation;
		_referenceSourceCenter = sourceCenterReferenceLocation;
		_sourceSubGroupAccepted = new ByRef<Boolean>();
		_sourceSubGroup = new ByRef<BlockLocationGroup>();
		_sourceAbortOperation = new ByRef<Boolean>();
		

		
		_destinationSearchCriteriaCollection = new BlockLocationSubGroupSearchCriteriaCollection<BlockLocationSubGroupLinkSearchCriteria>() {
			
			@Override
			public void validateSubGroupCenterLocation(BlockLocationGroup currentDestinationGroupParent, BlockLocation currentDestinationSubGroupCenterLocation, ByRef<Boolean> abortEntireSearch, ByRef<Boolean> validSubGroupCenter) {
				// Counts destination centres only; source centres are counted by
				// incrementStatisticsIterations in the outer override.
				incrementDestinationStatisticsIterations(1);
				super.validateSubGroupCenterLocation(currentDestinationGroupParent, currentDestinationSubGroupCenterLocation, abortEntireSearch, validSubGroupCenter);
			}
			
			protected void processSubGroup (BlockLocationSubGroupLinkSearchCriteria destinationCriteria, BlockLocationGroup destinationParentGroup, BlockLocationGroup destinationSubGroup, ByRef<Boolean> abortEntireDestinationSearch, ByRef<Boolean> destinationSubGroupAccepted) {
				
				super.processSubGroup(destinationCriteria, destinationParentGroup, destinationSubGroup, abortEntireDestinationSearch, destinationSubGroupAccepted);
				if (!destinationSubGroupAccepted.value)
					return;
				
				// A distance of zero is rejected, so a destination subgroup whose centre equals
				// the source centre never links.
				long subGroupsDistance = destinationSubGroup.getCenterLocation().getDistance(_sourceSubGroup.value.getCenterLocation());
				destinationSubGroupAccepted.value = subGroupsDistance > 0 && subGroupsDistance <= destinationCriteria.getMaxLinkLength();
				if (!destinationSubGroupAccepted.value)
					return;

					
				// The destination subgroup's neighbours among the cave material keys act as a cave
				// end; with none found the subgroup is rejected.
				BlockLocationGroup destinationSubGroupCaveEnd = destinationSubGroup.getNeighbours(true, true, _context.getCaveMaterials().keySet(),1);
				// The angle at the cave-end centre between the direction to the destination centre
				// and the direction to the source centre must be within the allowed deviation.
				destinationSubGroupAccepted.value = !destinationSubGroupCaveEnd.isEmpty() && isValidAngle(destinationSubGroupCaveEnd.getCenterLocation().getVector(), destinationSubGroup.getCenterLocation().getVector(), _sourceSubGroup.value.getCenterLocation().getVector());
				if (!destinationSubGroupAccepted.value)
					return;
					
				processSubGroupsLink(destinationCriteria, new BlockLocationGroupsLink(_sourceSubGroup.value, destinationSubGroup), abortEntireDestinationSearch, destinationSubGroupAccepted);

				if (abortEntireDestinationSearch.value) {
					_sourceAbortOperation.value = true;
				}
				
				// once a link is found, stop the destination search and mark the source subgroup as accepted
				if (destinationSubGroupAccepted.value) {
					// Aborting here ends the destination scan at the first accepted link, so each
					// source subgroup gets at most one link.
					abortEntireDestinationSearch.value = true;
					_sourceSubGroupAccepted.value = true;
				}
				
			}


		};
	}
	
	/**
	 * Get total number of iterations performed by destination groups search. 
	 */
	public long getDestinationStatisticsIterations() {
		return _destinationStatisticsIterations;		
	}
	
	public BlockLocationGroup getDestinationGroup() {
		return _destinationGroup;
	}
	
	/**
	 * Accepts only source subgroup centers lying within the acceptable angle of the direction from the source reference center to the destination reference center.
	 * Aborts the search when the reference centers coincide or are farther apart than the maximum link length defined by criterias.
	 */
	@Override
	public void validateSubGroupCenterLocation (BlockLocationGroup currentSourceGroupParent, BlockLocation currentSourceSubGroupCenterLocation, ByRef<Boolean> abortEntireSourceSearch, ByRef<Boolean> validSourceSubGroupCenter) {
		
		incrementStatisticsIterations();
		
		super.validateSubGroupCenterLocation(currentSourceGroupParent, currentSourceSubGroupCenterLocation, abortEntireSourceSearch, validSourceSubGroupCenter);
		if (!validSourceSubGroupCenter.value)
			return;
		
		// If the criteria map is empty, getMaximumVeinLength returns 0, the check fails and the
		// whole source search is aborted.
		if (!_referenceDistanceChecksPerformed) {
			_referenceDistanceChecksPerformed = true;
			// run preliminary distance check
			long referenceDistance = _referenceDestinationCenter.getDistance(_referenceSourceCenter);
			validSourceSubGroupCenter.value = referenceDistance > 0 && referenceDistance <= getMaximumVeinLength();
			if (!validSourceSubGroupCenter.value) {
				abortEntireSourceSearch.value = true;
				return;
			}
		}
		
		// Uses the reference source centre as the vertex. For example, with the source at (0,0,0),
		// the candidate at (10,0,0) and the destination at (10,10,0), the angle is about 0.785
		// radians.
		validSourceSubGroupCenter.value = this.isValidAngle(_referenceSourceCenter.getVector(),currentSourceSubGroupCenterLocation.getVector(),_referenceDestinationCenter.getVector());
		
	}
	
	
	@Override
	protected void processSubGroup (TSearchCriteria sourceCriteria, BlockLocationGroup sourceParentGroup, BlockLocationGroup sourceSubGroup, ByRef<Boolean> abortEntireSourceSearch, ByRef<Boolean> sourceSubGroupAccepted) {
		
		super.processSubGroup(sourceCriteria, sourceParentGroup, sourceSubGroup, abortEntireSourceSearch, sourceSubGroupAccepted);
		if (!sourceSubGroupAccepted.value)
			return;

		// run preliminary distance check
		sourceSubGroupAccepted.value = sourceSubGroup.getCenterLocation().getDistance(_referenceDestinationCenter) <= sourceCriteria.getMaxLinkLength();
		// A source subgroup too far from the destination reference centre is rejected without
		// starting a destination search.
		if (!sourceSubGroupAccepted.value)
			return;
		
			
		// Resetting the shared flags keeps results from the previous source subgroup from leaking
		// into this one.
		_sourceAbortOperation.value = false;
		_sourceSubGroupAccepted.value = false;
		_sourceSubGroup.value = sourceSubGroup;
		
		_destinationSearchCriteriaCollection.clear();
		_destinationSearchCriteriaCollection.add(sourceCriteria);
		_destinationGroup.findSubGroup(_destinationSearchCriteriaCollection);
		
		// Reads back what the inner processSubGroup wrote during the nested findSubGroup call.
		abortEntireSourceSearch.value = _sourceAbortOperation.value;
		sourceSubGroupAccepted.value = _sourceSubGroupAccepted.value;
	}
	
	
	/** 
	 * Validates subgroup link (ie. vein). Default implementation accepts every link.
	 */
	protected void processSubGroupsLink (BlockLocationSubGroupLinkSearchCriteria criteria, BlockLocationGroupsLink subGroupsLink, ByRef<Boolean> abortEntireSearch, ByRef<Boolean> linkAccepted) {
		// Overrides can reject a link by clearing linkAccepted, or stop both searches by setting
		// abortEntireSearch.
		abortEntireSearch.value = false;
		linkAccepted.value = true;
	}
	
	private int getMaximumVeinLength() {
		// Takes the largest max link length over all criteria. For example, lengths 12 and 30 give
		// 30, so a reference distance of 25 passes.
		int maxVeinLength = 0;
		for (Map.Entry<Object, TSearchCriteria> linkSearchCriteriaEntry : _searchIdCriteriaMap.entrySet()) {
			if (linkSearchCriteriaEntry.getValue().getMaxLinkLength() > maxVeinLength)
				maxVeinLength = linkSearchCriteriaEntry.getValue().getMaxLinkLength();
		}
		
		return maxVeinLength;
	}
	
	private boolean isValidAngle (Vector referenceStartVector, Vector referenceEndVector, Vector testEndVector) {
		// vector from the start point to the reference end point
		Vector referenceEndStartVector = referenceEndVector.clone().subtract(referenceStartVector);
		// Zero-length vectors have no direction, so a tested point equal to the start point is
		// rejected instead of being given an angle.
		if (referenceEndStartVector.equals(new Vector()))
			return false;

		// vector from the start point to the tested end point
		Vector testEndStartVector = testEndVector.clone().subtract(referenceStartVector);					
		if (testEndStartVector.equals(new Vector()))
			return false;

		double angle = referenceEndStartVector.angle(testEndStartVector);

		// Vector.angle yields an unsigned angle, so the result depends on whether it is at most
		// the deviation from the request context.
		return angle >= (-_context.getAcceptableCaveLinkDeviationRadians()) && angle <= _context.getAcceptableCaveLinkDeviationRadians();			

	}
	
	private void incrementDestinationStatisticsIterations(long count) {
		_destinationStatisticsIterations += count;
	}
	

}
