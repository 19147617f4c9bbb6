package com.drabevan.caveoreveins.utils;

import java.util.HashMap;
import java.util.Random;

/*
 * Random numbers and noise seeded from the world's seed and the chunk area, so that a run can be repeated
 */
public class RandomGenerator {
	private final long _seed;
	private final HashMap<String, Random> _purposeRandoms = new HashMap<>();

	public RandomGenerator(long worldSeed, int chunkAreaX, int chunkAreaZ) {
		_seed = worldSeed ^ (chunkAreaX * 341873128712L + chunkAreaZ * 132897987541L);
	}

	/*
	 * A whole number between min and max, both included
	 */
	public int getRandom(int min, int max) {
		return getRandom(min, max, "");
	}

	/*
	 * Each purpose rolls from a sequence of its own, so that one does not shift the rolls of another
	 */
	public int getRandom(int min, int max, String purpose) {
		Random random = _purposeRandoms.computeIfAbsent(purpose, p -> new Random(_seed ^ p.hashCode()));
		return min + random.nextInt(max - min + 1);
	}

	/*
	 * Smooth 1D Perlin noise at x, with a gradient every period, scaled to [min, max]
	 */
	public double getNoise(double x, double min, double max, double period) {
		double position = x / period;
		long cell = (long) Math.floor(position);
		double offset = position - cell;
		double fade = offset * offset * offset * (offset * (offset * 6 - 15) + 10);
		double noise = (1 - fade) * getGradient(cell) * offset + fade * getGradient(cell + 1) * (offset - 1);
		// 1D gradient noise stays within [-0.5, 0.5]
		return Math.max(min, Math.min(max, min + (noise + 0.5) * (max - min)));
	}

	private double getGradient(long cell) {
		return new Random(_seed ^ (cell * 0x9E3779B97F4A7C15L)).nextDouble() * 2 - 1;
	}
}
