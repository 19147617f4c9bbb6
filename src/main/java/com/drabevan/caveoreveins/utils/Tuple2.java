package com.drabevan.caveoreveins.utils;

import java.util.Objects;

/*
 * A pair of items, equal to another pair holding equal items
 */
public class Tuple2<T1, T2> {
	private final T1 _item1;
	private final T2 _item2;

	public Tuple2(T1 item1, T2 item2) {
		_item1 = item1;
		_item2 = item2;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Tuple2))
			return false;
		Tuple2<?, ?> other = (Tuple2<?, ?>) o;
		return Objects.equals(_item1, other._item1) && Objects.equals(_item2, other._item2);
	}

	@Override
	public int hashCode() {
		return Objects.hash(_item1, _item2);
	}
}
