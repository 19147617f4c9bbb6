package com.drabevan.caveoreveins.map;

import org.bukkit.util.Vector;

/*
 * A heading from a location: a direction and the distance to go along it
 */
public class BlockLocationDirection {

	private Vector _direction;
	private double _distance;

	public BlockLocationDirection(Vector direction, double distance) {
		_direction = direction;
		_distance = distance;
	}

	public Vector getDirection() {
		return _direction;
	}

	public double getDistance() {
		return _distance;
	}
}
