/*
 * Groups subgroup search criteria by requested subgroup size and by search id. A search picks a
 * size through getNextRequestedSubGroupSize, and each subgroup it finds is passed to
 * processSubGroup, which tries the criteria for that size in order until one accepts the subgroup
 * or the search is aborted. Criteria that became disabled are dropped from both maps, and a size
 * with no criteria left is removed, so later size requests skip it. Subclasses change the checks
 * by overriding the protected processSubGroup and validateSubGroupCenterLocation.
 */
package com.drabevan.caveoreveins.map.search;

import com.drabevan.caveoreveins.map.BlockLocation;
import com.drabevan.caveoreveins.map.BlockLocationGroup;
import com.drabevan.caveoreveins.map.BlockOwnerType;
import com.drabevan.caveoreveins.utils.ByRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Hierarchical collection of subgroup search criterias, assigned to various group sizes.
 */
public class BlockLocationSubGroupSearchCriteriaCollection <TSearchCriteria extends BlockLocationSubGroupSearchCriteria> { 

	private long _statisticsIterations;
	/**
	 * Maps each subgroup size to the criteria wanting that size; a key stays here only while its
	 * list is non-empty.
	 */
	protected HashMap<Integer, ArrayList<TSearchCriteria>> _searchSizeCriteriaMap;
	protected HashMap<Object, TSearchCriteria> _searchIdCriteriaMap;
	private BlockOwnerType[] _excludedBlockOwnerTypes;
	private Object _currentProspector;
	
	public BlockLocationSubGroupSearchCriteriaCollection () {
		clear();
	}
	

	public void incrementStatisticsIterations() {
		_statisticsIterations++;
	}
	
	/**
	 * Get total number of iterations performed by basic subgroups search methods to meet requirements of this collection. 
	 */
	public long getStatisticsIterations() {
		return _statisticsIterations;
	}
	
	public void add(TSearchCriteria criteria) {

		// A second criteria with the same search id replaces the first in the id map, while both
		// stay in the size list.
		_searchIdCriteriaMap.put(criteria.getSearchId(), criteria);
		
		ArrayList<TSearchCriteria> criteriaList = _searchSizeCriteriaMap.get(criteria.getSubGroupSize());
		if (criteriaList == null) {
			criteriaList = new ArrayList<TSearchCriteria>();
			_searchSizeCriteriaMap.put(criteria.getSubGroupSize(), criteriaList);
		}
		
		criteriaList.add(criteria);
		
	}
	
	/**
	 * Resets the counter and both maps but keeps the owner type exclusions and the current
	 * prospector.
	 */
	public void clear() {
		_statisticsIterations = 0;
		_searchSizeCriteriaMap = new HashMap<Integer, ArrayList<TSearchCriteria>>(10);
		_searchIdCriteriaMap = new HashMap<Object, TSearchCriteria>(15);
	}
	
	/**
	 * Default check accepts every center location and never aborts.
	 */
	public void validateSubGroupCenterLocation (BlockLocationGroup currentGroupParent, BlockLocation currentSubGroupCenterLocation, ByRef<Boolean> abortEntireSearch, ByRef<Boolean> validSubGroupCenter) {
		abortEntireSearch.value = false;
		validSubGroupCenter.value = true;
	}
	
	public int getNextRequestedSubGroupSize() {
		return getNextRequestedSubGroupSize(null);
	}
	
	public void setBlockOwnerTypeExclusions(Object currentProspector, BlockOwnerType ...excludedOwnerTypes) {
		_currentProspector = currentProspector;
		_excludedBlockOwnerTypes = excludedOwnerTypes;
	}
	
	public BlockOwnerType[] getExcludedBlockOwnerTypes() {
		return _excludedBlockOwnerTypes;
	}
	
	public Object getCurrentProspector() {
		return _currentProspector;
	}
	
	/**
	 * Shuffling gives a random choice of size on each call; for example, with sizes {3, 5} and
	 * reserved {3} the result is always 5, and if every size is reserved or none remain the result
	 * is 0.
	 */
	public int getNextRequestedSubGroupSize(Set<Integer> reservedSizes) {
		ArrayList<Integer> shuffledSizeList = new ArrayList<>(_searchSizeCriteriaMap.keySet());
		Collections.shuffle(shuffledSizeList);
		for (Integer requestedSize : shuffledSizeList) {
			if (null != reservedSizes && reservedSizes.contains(requestedSize))
				continue;
			return requestedSize;
		}
		return 0;
	}
	
	public void processSubGroup (BlockLocationGroup currentGroupParent, BlockLocationGroup currentSubGroup, ByRef<Boolean> abortEntireSearch, ByRef<Boolean> subGroupAccepted) {
		abortEntireSearch.value = false;
		subGroupAccepted.value = false;

		// The subgroup's size must have criteria registered; otherwise this list is null and the
		// next line throws NullPointerException.
		ArrayList<TSearchCriteria> subGroupSearchCriteriaList = _searchSizeCriteriaMap.get(currentSubGroup.size());
		Iterator<TSearchCriteria> subGroupSearchCriteriaIterator = subGroupSearchCriteriaList.iterator();
		while (subGroupSearchCriteriaIterator.hasNext()) {
			TSearchCriteria searchCriteria = subGroupSearchCriteriaIterator.next();
			processSubGroup(searchCriteria, currentGroupParent, currentSubGroup, abortEntireSearch, subGroupAccepted);
			if (searchCriteria.isDisabled()) {
				// Removing through the iterator avoids a ConcurrentModificationException while the
				// loop is still walking the list.
				subGroupSearchCriteriaIterator.remove();
				_searchIdCriteriaMap.remove(searchCriteria.getSearchId());
			}
			// Stops at the first criteria that accepts the subgroup, so one subgroup is never
			// claimed by two criteria.
			if (abortEntireSearch.value || subGroupAccepted.value)
				break;
		}
		
		// Dropping the exhausted size keeps getNextRequestedSubGroupSize and the min/max getters
		// from offering a size nobody wants.
		if (subGroupSearchCriteriaList.isEmpty()) {
			//no more search criterias for this size - remove it from hash table
			_searchSizeCriteriaMap.remove(currentSubGroup.size());
		}
	}
	
	public int getMaximumCriteriaSubGroupSize () {
		// Throws NoSuchElementException when no sizes remain, as does the minimum getter below.
		return Collections.max(_searchSizeCriteriaMap.keySet());
	}

	public int getMinimumCriteriaSubGroupSize () {
		return Collections.min(_searchSizeCriteriaMap.keySet());
	}	
	
	/**
	 * Validates subgroup. Default implementation accepts every subgroup.
	 */
	protected void processSubGroup (TSearchCriteria criteria, BlockLocationGroup parentGroup, BlockLocationGroup subGroup, ByRef<Boolean> abortEntireSearch, ByRef<Boolean> subGroupAccepted) {
		// Accepting here makes the outer loop stop at the first criteria for the size.
		subGroupAccepted.value = true;
		abortEntireSearch.value = false;
	}


}
