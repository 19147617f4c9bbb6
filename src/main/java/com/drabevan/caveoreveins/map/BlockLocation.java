package com.drabevan.caveoreveins.map;

import com.drabevan.caveoreveins.blocktypes.GenericMaterial;
import com.drabevan.caveoreveins.contexts.BasicRequestContext;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.util.BlockVector;
import org.bukkit.util.Vector;

/*
 * The location of a block in the request's world. Locations are equal when their coordinates are
 */
public class BlockLocation {

	/*
	 * Which blocks of a box getNextIterativeBlock skips
	 */
	public static enum IterationOptions {
		HighestNonAirBlockChecks // skip the blocks above each column's highest non-air block
	}

	private BasicRequestContext _context;
	private int _x;
	private int _y;
	private int _z;

	public BlockLocation(Vector vector, BasicRequestContext context) {
		this(context, (int) Math.round(vector.getX()), (int) Math.round(vector.getY()), (int) Math.round(vector.getZ()));
	}

	private BlockLocation(BasicRequestContext context, int x, int y, int z) {
		_context = context;
		_x = x;
		_y = y;
		_z = z;
	}

	public BasicRequestContext getContext() {
		return _context;
	}

	public Vector getVector() {
		return new Vector(_x, _y, _z);
	}

	public BlockLocation add(int deltaX, int deltaY, int deltaZ) {
		return new BlockLocation(_context, _x + deltaX, _y + deltaY, _z + deltaZ);
	}

	/*
	 * Euclidean distance, rounded
	 */
	public long getDistance(BlockLocation other) {
		return Math.round(getVector().distance(other.getVector()));
	}

	public BlockLocation followDirection(Vector direction, double distance) {
		return new BlockLocation(new Vector(_x + direction.getX() * distance, _y + direction.getY() * distance, _z + direction.getZ() * distance), _context);
	}

	/*
	 * How far to go along the direction to reach the plane at the given y; null when the direction is parallel to it
	 * or points away from it
	 */
	public Double getDistanceToIntersectionWithYPlane(Vector direction, int y) {
		if (direction.getY() == 0)
			return null;
		double distance = (y - _y) / direction.getY();
		return distance < 0 ? null : distance;
	}

	public boolean isWithin(BlockLocation minLocation, BlockLocation maxLocation) {
		return _x >= minLocation._x && _x <= maxLocation._x && _y >= minLocation._y && _y <= maxLocation._y
				&& _z >= minLocation._z && _z <= maxLocation._z;
	}

	/*
	 * True when the block lies under its column's highest non-air block
	 */
	public boolean isBelowSurface() {
		return _y < _context.getWorld().getHighestBlockYAt(_x, _z);
	}

	/*
	 * The next block of the box between minLocation and maxLocation, column by column; null after the last one
	 */
	public BlockLocation getNextIterativeBlock(BlockLocation minLocation, BlockLocation maxLocation, IterationOptions options) {
		int x = _x;
		int y = _y + 1;
		int z = _z;
		while (y > maxLocation._y || (options == IterationOptions.HighestNonAirBlockChecks && y > _context.getWorld().getHighestBlockYAt(x, z))) {
			y = minLocation._y;
			if (++z > maxLocation._z) {
				z = minLocation._z;
				if (++x > maxLocation._x)
					return null;
			}
		}
		return new BlockLocation(_context, x, y, z);
	}

	public GenericMaterial getMaterial() {
		return new GenericMaterial(_context.getWorld().getBlockAt(_x, _y, _z).getType());
	}

	public BlockOwnership getOwnership() {
		return _context.getBlockLocationManager().getOwnership(this);
	}

	/*
	 * The locations and materials that placing the material here changes: this block for a plain material, the
	 * layout for a structure. Unless simulating, the attached statistics are updated, then the blocks; the blocks of
	 * a structure are owned as a material conglomerate
	 */
	public HashMap<BlockLocation, GenericMaterial> setMaterial(GenericMaterial material, boolean simulate) {
		HashMap<BlockLocation, GenericMaterial> changes = new HashMap<BlockLocation, GenericMaterial>();
		if (material.getLayout() == null)
			changes.put(this, material);
		else {
			for (Map.Entry<BlockVector, GenericMaterial> part : material.getLayout().entrySet()) {
				changes.put(add((int) part.getKey().getX(), (int) part.getKey().getY(), (int) part.getKey().getZ()), part.getValue());
			}
		}

		if (!simulate) {
			for (Map.Entry<BlockLocation, GenericMaterial> change : changes.entrySet()) {
				BlockLocation location = change.getKey();
				_context.getBlockLocationManager().updateStatistics(location, change.getValue());
				_context.getWorld().getBlockAt(location._x, location._y, location._z).setType(change.getValue().getMaterial());
				if (material.getLayout() != null)
					location.getOwnership().addOwner(BlockOwnerType.MaterialConglomerate, material);
			}
		}
		return changes;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BlockLocation))
			return false;
		BlockLocation other = (BlockLocation) o;
		return _x == other._x && _y == other._y && _z == other._z;
	}

	@Override
	public int hashCode() {
		return (_x * 31 + _y) * 31 + _z;
	}

	@Override
	public String toString() {
		return String.format("(%d, %d, %d)", _x, _y, _z);
	}
}
