/*
 * Builds one cave from a group of connected cave material blocks. The constructor claims each
 * block for this cave in the request's ownership map, sums the blocks' material weights into the
 * value, tracks the lowest and highest y, and gathers the shell from the group's neighbours. The
 * getters only read these results.
 */
package com.drabevan.caveoreveins.cave;

import com.drabevan.caveoreveins.contexts.BasicRequestContext;
import com.drabevan.caveoreveins.map.BlockLocation;
import com.drabevan.caveoreveins.map.BlockLocationGroup;
import com.drabevan.caveoreveins.map.BlockOwnerType;

/*
 * A connected region of cave material blocks of the request's area. Its blocks are owned by it
 */
public class Cave
{
	private BasicRequestContext _context;
	private BlockLocationGroup _caveBlocks;
	private CaveBlockLocationGroup _caveShell;
	private BlockLocation _centerLocation;
	private float _value;
	/**
	 * Both bounds start at the opposite extreme, so the first block sets both; an empty group
	 * leaves them at these extremes.
	 */
	private int _minY = Integer.MAX_VALUE;
	private int _maxY = Integer.MIN_VALUE;

	public Cave(BlockLocationGroup caveBlocks)
	{
		_context = caveBlocks.getContext();
		_caveBlocks = caveBlocks;
		_centerLocation = caveBlocks.getCenterLocation();

		for (BlockLocation caveBlock : caveBlocks)
		{
			caveBlock.getOwnership().addOwner(BlockOwnerType.Cave, this);
			// Each block's material must be a key of the cave materials, because its weight is
			// unboxed from the map. With weights 1.0 and 0.5, one block of each adds 1.5.
			_value += _context.getCaveMaterials().get(caveBlock.getMaterial());
			_minY = Math.min(_minY, (int) caveBlock.getVector().getY());
			_maxY = Math.max(_maxY, (int) caveBlock.getVector().getY());
		}

		// the shell stays inside the area, where the statistics count
		_caveShell = new CaveBlockLocationGroup(_context);
		// Distance 1 with members excluded yields the 26 blocks around each member, diagonals
		// included, that are not themselves in the cave.
		for (BlockLocation neighbour : caveBlocks.getNeighbours(true, false, null, 1))
		{
			if (neighbour.isWithin(_context.getMinimumLocation(), _context.getMaximumLocation())
					&& !_context.getCaveMaterials().containsKey(neighbour.getMaterial()))
				_caveShell.add(neighbour);
		}
	}

	public BasicRequestContext getContext()
	{
		return _context;
	}

	public CaveBlockLocationGroup getCaveShell()
	{
		return _caveShell;
	}

	public BlockLocation getCenterLocation()
	{
		return _centerLocation;
	}

	/*
	 * The sum of the weights of the cave's materials
	 */
	public float getValue()
	{
		return _value;
	}

	public int getMinY()
	{
		return _minY;
	}

	public int getMaxY()
	{
		return _maxY;
	}

	@Override
	public String toString()
	{
		return String.format("cave of %d blocks at %s", _caveBlocks.size(), _centerLocation);
	}
}
