/*
 * Abstract base whose subclasses turn a TInput into a TOutput in process.
 */
package com.drabevan.caveoreveins.utils;

public abstract class WorkflowObserver<TInput, TOutput> {
	public abstract TOutput process(TInput data);
}
