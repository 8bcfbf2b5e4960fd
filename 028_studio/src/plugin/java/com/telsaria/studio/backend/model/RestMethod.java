/*
 * Model view of one REST method element in a services XML DOM. The name and parameters are read
 * from the element on each call through MetadataUtil.ra, and each parameter element is wrapped as
 * a new RestMethodParam. Equality and hash depend on the name and parameter list, not on which
 * element is wrapped, so two elements with the same signature compare equal.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.dom.restservice.RestMethodElement;
import com.telsaria.studio.backend.dom.restservice.RestServiceElement;
import com.telsaria.studio.backend.util.MetadataUtil;

import java.util.List;
import java.util.Objects;

import one.util.streamex.StreamEx;

public class RestMethod {

    public static final String NAME = "name";
    public static final String REST_INVOCATION_ALLOWED = "restInvocationAllowed";
    public static final String PARAMS = "params";

    private RestMethodElement element;

    public RestMethod(RestMethodElement element) {
        this.element = element;
    }

    public String getName() {
        return MetadataUtil.ra(() -> element.getMethodName().getValue());
    }

    public List<RestMethodParam> getParams() {
        return MetadataUtil.ra(() ->
                StreamEx.of(element.getParams())
                        .map(RestMethodParam::new)
                        .toList()
        );
    }

    public RestService getRestService() {
        // Assumes the method's DOM parent is a RestServiceElement, and the cast fails otherwise.
        // Each call builds a new wrapper.
        return new RestService((RestServiceElement) element.getParent());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        RestMethod that = (RestMethod) o;
        return Objects.equals(getName(), that.getName()) &&
                Objects.equals(getParams(), that.getParams());
    }

    @Override
    public int hashCode() {
        // Rebuilds the parameter list on every call, so hashing costs the same as reading all
        // parameters.
        return Objects.hash(getName(), getParams());
    }

    public RestMethodElement getElement() {
        return element;
    }
}
