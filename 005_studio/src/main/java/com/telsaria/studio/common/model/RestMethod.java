/*
 * One service method as seen by REST configuration: its name, its parameters and two permission
 * flags. It supports deep copying, and equality ignores the flags.
 */
package com.telsaria.studio.common.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RestMethod {
	/**
	 * String keys that are the same as the field names.
	 */
	public static final String NAME = "name";
	public static final String REST_INVOCATION_ALLOWED = "restInvocationAllowed";
	public static final String ANONYMOUS_ALLOWED = "anonymousAllowed";
	public static final String PARAMS = "params";

	private String name;
	private List<RestMethodParam> params = new ArrayList<>();
	private boolean anonymousAllowed;
	private boolean restInvocationAllowed;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<RestMethodParam> getParams() {
		return params;
	}

	public void setParams(List<RestMethodParam> params) {
		this.params = params;
	}

	public boolean isAnonymousAllowed() {
		return anonymousAllowed;
	}

	public void setAnonymousAllowed(boolean anonymousAllowed) {
		this.anonymousAllowed = anonymousAllowed;
	}

	public boolean isRestInvocationAllowed() {
		return restInvocationAllowed;
	}

	public void setRestInvocationAllowed(boolean restInvocationAllowed) {
		this.restInvocationAllowed = restInvocationAllowed;
	}

	/**
	 * Copies the flags and replaces the parameters with new copies of the other method's
	 * parameters, so the two methods share no param objects. The existing list is cleared in
	 * place, so a list given to setParams is changed too. Returns this for chaining.
	 */
	public RestMethod copyFrom(RestMethod other) {
		this.name = other.getName();
		this.restInvocationAllowed = other.isRestInvocationAllowed();
		this.anonymousAllowed = other.isAnonymousAllowed();

		params.clear();
		for (RestMethodParam otherParam : other.getParams()) {
			params.add(new RestMethodParam().copyFrom(otherParam));
		}
		return this;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		RestMethod method = (RestMethod) o;
		// Equality and hash use only name and params, so two methods that differ only in their
		// permission flags are equal.
		return Objects.equals(name, method.name) &&
				Objects.equals(params, method.params);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, params);
	}
}
