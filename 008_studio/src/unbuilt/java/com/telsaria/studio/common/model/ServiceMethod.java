/*
 * Describes a service method by name, parameter list and a flag allowing REST invocation, with a
 * deep copy and value equality. Equality covers the name and parameters but not the REST flag.
 * Toggling REST access therefore leaves a method equal to its copy.
 */
package com.telsaria.studio.common.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ServiceMethod {

    public static final String NAME = "name";

    public static final String REST_INVOCATION_ALLOWED = "restInvocationAllowed";

    private String name;

    private List<MethodParam> params = new ArrayList<>();

    private boolean restInvocationAllowed;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<MethodParam> getParams() {
        return params;
    }

    public void setParams(List<MethodParam> params) {
        this.params = params;
    }

    public boolean isRestInvocationAllowed() {
        return restInvocationAllowed;
    }

    public void setRestInvocationAllowed(boolean restInvocationAllowed) {
        this.restInvocationAllowed = restInvocationAllowed;
    }

    public ServiceMethod copyFrom(ServiceMethod source) {
        this.name = source.getName();
        this.restInvocationAllowed = source.isRestInvocationAllowed();
        // Each param is copied into a new MethodParam, so edits to the copy's params leave the
        // source untouched. Copying from this itself empties the list, because it is cleared
        // before being read.
        this.params.clear();
        for (MethodParam param : source.getParams()) {
            this.params.add(new MethodParam().copyFrom(param));
        }
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServiceMethod that = (ServiceMethod) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(params, that.params);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, params);
    }
}
