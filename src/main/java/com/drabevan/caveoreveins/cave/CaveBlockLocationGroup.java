package com.drabevan.caveoreveins.cave;

import com.drabevan.caveoreveins.contexts.BasicRequestContext;
import com.drabevan.caveoreveins.map.BlockLocationGroup;

/*
 * The shell of a cave: the blocks next to it that are not cave material
 */
public class CaveBlockLocationGroup extends BlockLocationGroup
{
	public CaveBlockLocationGroup(BasicRequestContext context)
	{
		super(context);
	}
}
