/*
 * Holds one queued block location, with its location type and the distance from the origin given
 * when it was registered; its fields are set once and only read after that.
 */
package com.drabevan.caveoreveins.map.iterator;

import com.drabevan.caveoreveins.map.BlockLocation;

public class BlockIteratorLocationState 
{
	//
	//
	// PRIVATE MEMBER VARIABLES
	//
	//
	private BlockIteratorLocationType _locationType;
	private BlockLocation _location;
	/**
	 * Stored as given: nothing here computes or checks it, so a negative value passes through
	 * unchanged.
	 */
	private double _distanceFromOrigin;
	
	//
	//
	// CONSTRUCTORS
	//
	//
	public BlockIteratorLocationState(BlockIteratorLocationType locationType, BlockLocation location, double distanceFromOrigin)
	{
		_locationType = locationType;
		_location = location;
		_distanceFromOrigin = distanceFromOrigin;
	}
	
	//
	//
	// PUBLIC PROPERTIES
	//
	//
	public BlockIteratorLocationType getLocationType()
	{
		return _locationType;
	}
	
	public BlockLocation getLocation()
	{
		return _location;
	}
	
	public double getDistanceFromOrigin()
	{
		return _distanceFromOrigin;
	}
}
