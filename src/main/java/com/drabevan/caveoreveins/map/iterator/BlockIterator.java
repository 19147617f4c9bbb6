/*
 * Produces the block locations of a straight, optionally noise-bent vein segment one at a time.
 * Construction fixes a unit direction, the axis with the largest direction component, and, when a
 * maximum distance is given, a noise seed and deviation range. Each getNext call first queues the
 * start group once, then drains a BlockIteratorLocationBucket. When the bucket is empty it refills
 * it by stepping one block along the dominant axis and queuing the center block plus a thickness
 * cube around it. When stepping yields nothing more, the end group is queued once and the iterator
 * is marked finished, after which getNext only drains what remains.
 */
package com.drabevan.caveoreveins.map.iterator;

import com.drabevan.caveoreveins.contexts.BasicRequestContext;
import com.drabevan.caveoreveins.map.BlockLocation;
import com.drabevan.caveoreveins.map.BlockLocationGroup;

import org.bukkit.util.BlockVector;
import org.bukkit.util.Vector;

public class BlockIterator 
{
	private enum Axis { X, Y, Z }
	
	//
	//
	// PRIVATE MEMBER VARIABLES
	//
	//
	private Vector _startLocation;
	private Vector _direction;
	/**
	 * Null means unbounded: no noise seed or deviation is set up, and getNext takes a single step
	 * each time the bucket is empty.
	 */
	private Double _maximumDistance;
	private double _halfMaximumDistance;
	private BasicRequestContext _context;
	/**
	 * Straight-line distance from the start to the last stepped center, measured before deviation;
	 * pinned to the maximum distance once a step would overshoot it.
	 */
	private double _lastGeneratedCenterBlockDistance;
	private int _thickness;
	private int _halfThickness;
	private double _noiseFrequency;
	private BlockIteratorLocationBucket _locationBucket;
	private BlockLocationGroup _startLocationGroup;
	private BlockLocationGroup _endLocationGroup;
	private boolean _blockIteratorFinished;
	/**
	 * Noise value at distance zero, subtracted from every later deviation.
	 */
	private double _initialNoiseDeviation;
	private double _maximumNoiseDeviation;
	private Vector _noiseSeed;
	private Axis _fastestMovingAxis;
	/**
	 * Signed block count travelled along the dominant axis; starts at 0 and moves by the delta
	 * after each in-range step.
	 */
	private int _fastestMovingAxisCurrentLocation;
	private int _fastestMovingAxisDeltaMovement;
	
	//
	//
	// CONSTRUCTORS
	//
	//
	public BlockIterator(BlockLocationGroup startLocationGroup, BlockLocation endLocation, int thickness)
	{
		// The end location is wrapped in a group that reuses the start group's context.
		this(startLocationGroup, new BlockLocationGroup(startLocationGroup.getContext(), endLocation), thickness);
	}
	
	public BlockIterator(BlockLocation startLocation, BlockLocation endLocation, int thickness)
	{
		this(new BlockLocationGroup(startLocation.getContext(), startLocation), 
				new BlockLocationGroup(endLocation.getContext(), endLocation), thickness);
	}
	
	
	public BlockIterator(BlockLocationGroup startLocationGroup, BlockLocationGroup endLocationGroup, int thickness)
	{
		// Direction and maximum distance both come from the two group centers, so the walk stops
		// at the end center's distance.
		this
		(
				startLocationGroup.getCenterLocation(), 
				endLocationGroup.getCenterLocation().getVector().subtract(startLocationGroup.getCenterLocation().getVector()), 
				thickness, 
				endLocationGroup.getCenterLocation().getVector().distance(startLocationGroup.getCenterLocation().getVector())
		);
		
		// The groups are stored only after the chained constructor returns; that constructor
		// leaves them null, so building through it directly queues no start or end group.
		_startLocationGroup = startLocationGroup;
		_endLocationGroup = endLocationGroup;
	}
	
	
	public BlockIterator(BlockLocation startLocation, Vector direction, int thickness, Double maximumDistance) 
	{
		_context = startLocation.getContext();
		
		if (thickness <= 0)
		{
			throw new IllegalArgumentException("Invalid thickness passed to the block iterator.");
		}
		
		if (direction.getX() == 0 && direction.getY() == 0 && direction.getZ() == 0)
		{
			throw new IllegalArgumentException("Zero direction passed to the block iterator.");
		}
		
		_direction = direction.normalize();
		_thickness = thickness;
		// The shift halves and rounds down: thickness 3 gives 1 and 4 gives 2, which sets the low
		// corner of the cube in setupStepThickness.
		_halfThickness = _thickness >> 1;
		_startLocation = startLocation.getVector();
		_noiseFrequency = 1.0 / _context.getMaxVeinArcLength();
		
		if (maximumDistance != null)
		{
			if (maximumDistance == 0)
			{
				throw new IllegalArgumentException("Zero maximum distance passed to the block iterator.");
			}
			
			_maximumDistance = maximumDistance;
			_halfMaximumDistance = _maximumDistance / 2.0;
			// Allowed deviation grows with segment length: a max arc of 4 per arc length of 20
			// over a distance of 50 gives a range of -10 to 10.
			_maximumNoiseDeviation = (_context.getMaxVeinArc() * _maximumDistance) / _context.getMaxVeinArcLength();
			int noiseSeedValue = _context.getRandomGenerator().getRandom(100, 200);
			// The seed is the start shifted equally on all three axes, and the deviation code
			// reads the seed coordinate of the dominant axis.
			_noiseSeed = _startLocation.clone().add(new BlockVector(noiseSeedValue, noiseSeedValue, noiseSeedValue));
		}
		
		// The >= comparisons break ties toward X, then Y, so a direction of (1,1,0) steps along X.
		// The chosen component has the largest magnitude, so after normalizing it is at least
		// 1/sqrt(3), and the divisions in findNextMidPathLocation never divide by zero.
		if (Math.abs(_direction.getX()) >= Math.abs(_direction.getY()) &&
			Math.abs(_direction.getX()) >= Math.abs(_direction.getZ()))
		{
			_fastestMovingAxis = Axis.X;
			_fastestMovingAxisDeltaMovement = (_direction.getX() >= 0) ? 1 : -1;
		}
		else if (Math.abs(_direction.getY()) >= Math.abs(_direction.getX()) &&
				Math.abs(_direction.getY()) >= Math.abs(_direction.getZ()))
		{
			_fastestMovingAxis = Axis.Y;
			_fastestMovingAxisDeltaMovement = (_direction.getY() >= 0) ? 1 : -1;
		}
		else
		{
			_fastestMovingAxis = Axis.Z;
			_fastestMovingAxisDeltaMovement = (_direction.getZ() >= 0) ? 1 : -1;
		}
		_fastestMovingAxisCurrentLocation = 0;
		_locationBucket = new BlockIteratorLocationBucket(_context);
		// Without a maximum distance there is no noise seed and no deviation
		_initialNoiseDeviation = (_noiseSeed != null) ? setupStepDeviation(_noiseSeed.clone(), 0.0) : 0.0;
	}
	
	//
	//
	// PUBLIC METHODS
	//
	//
	public BlockIteratorLocationState getNext()
	{
		// The start group is queued lazily on the first call at distance 0, then dropped so it is
		// queued only once.
		if (_startLocationGroup != null)
		{
			_locationBucket.registerLocations(BlockIteratorLocationType.StartGroupLocation, _startLocationGroup, 0);
			_startLocationGroup = null;
		}
		
		// Try to get the next location from the bucket
		BlockIteratorLocationState nextLocation = _locationBucket.getNextLocation();
		// The finished flag stops further stepping, so later calls only return what is left in the
		// bucket and then null.
		if (!_blockIteratorFinished && nextLocation == null)
		{
			// Nothing was in the bucket, so let's gather up more; a step over gathered blocks only adds nothing
			do
			{
				findNextMidPathLocation();
				nextLocation = _locationBucket.getNextLocation();
			} while (nextLocation == null && _maximumDistance != null && _lastGeneratedCenterBlockDistance < _maximumDistance);
			if (nextLocation == null)
			{
				_blockIteratorFinished = true;
				
				if (_endLocationGroup != null)
				{
					// The end group is queued at the last reached distance, which is the maximum
					// distance when the walk overshot.
					_locationBucket.registerLocations(BlockIteratorLocationType.EndGroupLocation, _endLocationGroup, _lastGeneratedCenterBlockDistance);
				}
				
				// One way or another -- we have gathered the final locations in iterating or are in the process of doing so.
				// Let's fall back through to the regular logic for trying to get a location
				nextLocation = _locationBucket.getNextLocation();
			}
		}
		
		return nextLocation;
	}
	
	//
	//
	// PUBLIC PROPERTIES
	//
	//
	public double getLastGeneratedPathBlockDistance()
	{
		// This is the undeviated along-line distance of the last step.
		return _lastGeneratedCenterBlockDistance;
	}
	
	//
	//
	// PROTECTED METHODS
	//
	//
	protected void findNextMidPathLocation()
	{
		// Each call places one center point at the current dominant-axis offset and scales the
		// other two coordinates by the same ratio.
		double axisSlope;
		double currentXLocation;
		double currentYLocation;
		double currentZLocation;
		
		// These generators have to move at least one block in a direction each time or else we'll never finish
		switch (_fastestMovingAxis)
		{
			case X:
				// Example: direction (0.8, 0.6, 0) at offset 2 gives a ratio of 2.5, so y is 1.5
				// and the point lies 2.5 from the start; each step advances between 1 and sqrt(3)
				// along the line.
				axisSlope = _fastestMovingAxisCurrentLocation / _direction.getX();
				currentXLocation = _fastestMovingAxisCurrentLocation;
				currentYLocation = axisSlope * _direction.getY();
				currentZLocation = axisSlope * _direction.getZ();
				break;
			
			case Y:
				axisSlope = _fastestMovingAxisCurrentLocation / _direction.getY();
				currentXLocation = axisSlope * _direction.getX();
				currentYLocation = _fastestMovingAxisCurrentLocation;
				currentZLocation = axisSlope * _direction.getZ();
				break;
				
			case Z:
			default:
				axisSlope = _fastestMovingAxisCurrentLocation / _direction.getZ();
				currentXLocation = axisSlope * _direction.getX();
				currentYLocation = axisSlope * _direction.getY();
				currentZLocation = _fastestMovingAxisCurrentLocation;
				break;
		}
		
		Vector currentLocation = new Vector(_startLocation.getX() + currentXLocation, _startLocation.getY() + currentYLocation, _startLocation.getZ() + currentZLocation);
		// Distance is measured before deviation is applied, so it tracks progress along the
		// straight line.
		double currentDistance = currentLocation.distance(_startLocation);
		if (_maximumDistance != null)
		{
			// An overshooting step is dropped without advancing the offset, and pinning the
			// distance to the maximum ends the refill loop in getNext.
			if (currentDistance > _maximumDistance)
			{
				_lastGeneratedCenterBlockDistance = _maximumDistance;
				return;
			}

			// This shifts currentLocation in place, so the block created below is the deviated
			// one.
			setupStepDeviation(currentLocation, currentDistance);
		}
		
		BlockLocation nextLocation = new BlockLocation(currentLocation, _context);
		
		_fastestMovingAxisCurrentLocation += _fastestMovingAxisDeltaMovement;
		_lastGeneratedCenterBlockDistance = currentDistance;
		
		// Add the center block location to the bucket
		_locationBucket.registerLocation(BlockIteratorLocationType.MidPath, nextLocation, _lastGeneratedCenterBlockDistance);
		
		// Add the current thickness offsets
		setupStepThickness(nextLocation);
	}
	
	/**
	 * Queues every block of a thickness-wide cube around the center except the center itself, at
	 * the center's distance; thickness 4 spans offsets -2 to +1 on each axis.
	 */
	private void setupStepThickness(BlockLocation nextLocation)
	{
		if (_thickness <= 1)
			return;
		
		int maxPathSize = _thickness - 1;
		BlockLocation minLocation = nextLocation.add(-_halfThickness, -_halfThickness, -_halfThickness);
		BlockLocation maxLocation = minLocation.add(maxPathSize, maxPathSize, maxPathSize);
		BlockLocation currentLocation = minLocation;
		do
		{
			// The center was already queued by findNextMidPathLocation.
			if (currentLocation != null && !currentLocation.equals(nextLocation))
				_locationBucket.registerLocation(BlockIteratorLocationType.MidPath, currentLocation, _lastGeneratedCenterBlockDistance);
			
			// The walk covers the box between the two corners, and the loop ends when this returns
			// null.
			currentLocation = currentLocation.getNextIterativeBlock(minLocation, maxLocation, BlockLocation.IterationOptions.HighestNonAirBlockChecks);
		} while (currentLocation != null);
	}

	/**
	 * Returns the noise offset for a step and shifts stepCenterLocation by it on a coordinate
	 * other than the stepping one: Z when stepping along X or Y, X when stepping along Z.
	 */
	private double setupStepDeviation(Vector stepCenterLocation, double distanceFromStart)
	{
		if (_maximumDistance == null)
			return 0.0d;
		
		// Noise is sampled by distance from the midpoint, so both ends of the segment use the same
		// input, half the maximum distance.
		double distanceToMiddle =  Math.abs(_halfMaximumDistance - distanceFromStart);
		double deviation = 0.0d;
		
		switch (_fastestMovingAxis)
		{
		case X:
			// Subtracting the distance-zero value keeps the start on the straight line whenever
			// the noise returns the same value for the same input.
			deviation = _context.getRandomGenerator().getNoise( 
					_noiseSeed.getX() + distanceToMiddle, 
					-_maximumNoiseDeviation, 
					_maximumNoiseDeviation, 
					_context.getMaxVeinArcLength()
				) - _initialNoiseDeviation;
			stepCenterLocation.setZ(stepCenterLocation.getZ() + deviation);
			break;
		case Y:
			deviation = _context.getRandomGenerator().getNoise( 
					_noiseSeed.getY() + distanceToMiddle, 
					-_maximumNoiseDeviation, 
					_maximumNoiseDeviation, 
					_context.getMaxVeinArcLength()
				) - _initialNoiseDeviation;
			stepCenterLocation.setZ(stepCenterLocation.getZ() + deviation);
			break;
		
		case Z:
			deviation = _context.getRandomGenerator().getNoise( 
					_noiseSeed.getZ() + distanceToMiddle, 
					-_maximumNoiseDeviation, 
					_maximumNoiseDeviation, 
					_context.getMaxVeinArcLength()
				) - _initialNoiseDeviation;
			stepCenterLocation.setX(stepCenterLocation.getX() + deviation);
			break;
		}
		
		return deviation;
	}
}
