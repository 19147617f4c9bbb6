package com.drabevan.caveoreveins.map;

public enum BlockOwnerType {

	OreVein, // A block plotted by an ore vein, or kept clear around its endpoints
	MaterialConglomerate, // A block of a placed structure
	Cave // A block of a found cave

}
