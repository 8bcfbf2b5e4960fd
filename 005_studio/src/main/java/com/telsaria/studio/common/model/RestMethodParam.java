package com.telsaria.studio.common.model;

import java.util.Objects;

/**
 * Parameter of a REST service method. The string constants are property names, not values.
 */
public class RestMethodParam implements RestParam {
	public static final String NAME = "name";
	public static final String TYPE = "type";

	private String name;
	private String type;

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public RestMethodParam copyFrom(RestMethodParam other) {
		this.name = other.getName();
		this.type = other.getType();
		return this;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		RestMethodParam that = (RestMethodParam) o;
		return Objects.equals(name, that.name) &&
				Objects.equals(type, that.type);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, type);
	}
}
