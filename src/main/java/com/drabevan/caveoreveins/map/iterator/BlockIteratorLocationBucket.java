/*
 * Keeps a first-in, first-out queue of block locations waiting to be visited, and a set of every
 * location ever registered. Callers add locations with registerLocation or registerLocations and
 * take them back with getNextLocation. The set is never cleared, so a location already taken off
 * the queue is still refused if it is registered again.
 */
package com.drabevan.caveoreveins.map.iterator;

import com.drabevan.caveoreveins.contexts.BasicRequestContext;
import com.drabevan.caveoreveins.map.BlockLocation;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;

public class BlockIteratorLocationBucket 
{
	//
	//
	// PRIVATE MEMBER VARIABLES
	//
	//
	private BasicRequestContext _context;
	private LinkedList<BlockIteratorLocationState> _pendingLocations;
	private HashSet<BlockLocation> _registeredLocations;
	
	//
	//
	// CONSTRUCTORS
	//
	//
	public BlockIteratorLocationBucket(BasicRequestContext context)
	{
		_context = context;
		_pendingLocations = new  LinkedList<BlockIteratorLocationState>();
		_registeredLocations = new HashSet<BlockLocation>();
	}
	
	//
	//
	// PUBLIC METHODS
	//
	//
	public BlockIteratorLocationState getNextLocation()
	{
		// Returns null instead of throwing when nothing is pending, so a caller can loop until
		// null.
		if (_pendingLocations.isEmpty())
			return null;
		
		return _pendingLocations.removeFirst();
	}
	
	public void registerLocation(BlockIteratorLocationType newLocationType, BlockLocation newLocation, double distanceFromOrigin)
	{
		// A repeated location is dropped and keeps the type and distance it was first registered
		// with.
		if (!_registeredLocations.contains(newLocation))
		{
			_registeredLocations.add(newLocation);
			_pendingLocations.addLast(new BlockIteratorLocationState(newLocationType, newLocation, distanceFromOrigin));
		}
	}
	
	public void registerLocations(BlockIteratorLocationType newLocationType, Collection<BlockLocation> newLocations, double distanceFromOrigin)
	{
		for (BlockLocation newLocation : newLocations)
		{
			registerLocation(newLocationType, newLocation, distanceFromOrigin);
		}
	}
}
