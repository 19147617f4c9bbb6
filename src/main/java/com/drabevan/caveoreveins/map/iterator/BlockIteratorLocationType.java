package com.drabevan.caveoreveins.map.iterator;

public enum BlockIteratorLocationType 
{
	StartGroupLocation, 	// The start location (and nearby blocks) of the vein segment
	MidPath,				// The locations through which the vein segment travels
	EndGroupLocation;		// The ending location (and nearby blocks) of the vein segment
}
