/*
 * Abstract base whose subclasses consume a TInput value in process and return nothing.
 */
package com.drabevan.caveoreveins.utils;

public abstract class SimpleObserver<TInput> {
	public abstract void process(TInput data);
}
