package com.drabevan.caveoreveins.utils;

/*
 * A value that a called method can replace for its caller
 */
public class ByRef<T> {
	public T value;

	public ByRef() {
	}

	public ByRef(T value) {
		this.value = value;
	}
}
