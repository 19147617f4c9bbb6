package com.drabevan.caveoreveins.map;

public enum StatisticsType {

	CaveShellOre, // Ore contained in a cave's shell
	GlobalOre // All ore between the context's minimum and maximum locations
	
}
