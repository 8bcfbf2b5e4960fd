/*
 * Pairs a value with its position for an owning ListBuilder; equality and hash both use value and
 * index, so one value at two indexes gives two distinct entries.
 */
package com.telsaria.studio.ui.common;

class IndexedValue {
	public Object value;

	private int index;
	final ListBuilder owner;

	IndexedValue(ListBuilder listBuilder, Object value, int index) {
		this.owner = listBuilder;
		this.value = value;
		this.index = index;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		IndexedValue that = (IndexedValue) o;

		if (index != that.index) return false;
		if (value != null ? !value.equals(that.value) : that.value != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = value != null ? value.hashCode() : 0;
		result = 31 * result + index;
		return result;
	}
}
