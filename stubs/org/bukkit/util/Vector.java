// Stand-in for the Bukkit API (no registry serves it here): the vector maths that the plug-in calls.
package org.bukkit.util;

public class Vector implements Cloneable
{
    protected double _x;
    protected double _y;
    protected double _z;

    public Vector()
    {
        this(0, 0, 0);
    }

    public Vector(double x, double y, double z)
    {
        _x = x;
        _y = y;
        _z = z;
    }

    public double getX() { return _x; }
    public double getY() { return _y; }
    public double getZ() { return _z; }

    public Vector setX(double x)
    {
        _x = x;
        return this;
    }

    public Vector setZ(double z)
    {
        _z = z;
        return this;
    }

    public Vector add(Vector other)
    {
        _x += other._x;
        _y += other._y;
        _z += other._z;
        return this;
    }

    public Vector subtract(Vector other)
    {
        _x -= other._x;
        _y -= other._y;
        _z -= other._z;
        return this;
    }

    // Scales this vector to a length of one.
    public Vector normalize()
    {
        double length = Math.sqrt(dot(this));
        _x /= length;
        _y /= length;
        _z /= length;
        return this;
    }

    public double distance(Vector other)
    {
        Vector difference = clone().subtract(other);
        return Math.sqrt(difference.dot(difference));
    }

    // The angle between the two vectors, in radians.
    public float angle(Vector other)
    {
        double cosine = dot(other) / Math.sqrt(dot(this) * other.dot(other));
        return (float) Math.acos(Math.max(-1, Math.min(1, cosine)));
    }

    /**
     * Private in this stub, whereas Bukkit exposes dot as a public method.
     */
    private double dot(Vector other)
    {
        return _x * other._x + _y * other._y + _z * other._z;
    }

    @Override
    public Vector clone()
    {
        try
        {
            return (Vector) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Vector)) return false;
        Vector other = (Vector) o;
        // Compares the coordinates exactly, unlike Bukkit, whose Vector counts coordinates that
        // differ by less than a small epsilon as equal.
        return _x == other._x && _y == other._y && _z == other._z;
    }

    @Override
    public int hashCode()
    {
        return java.util.Objects.hash(_x, _y, _z);
    }

    @Override
    public String toString()
    {
        return _x + "," + _y + "," + _z;
    }
}
