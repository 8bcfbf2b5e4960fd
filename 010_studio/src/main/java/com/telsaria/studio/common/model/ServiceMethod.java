/*
 * Describes a service method: its name, its parameters and whether REST invocation is allowed.
 * copyFrom rebuilds the parameter list from fresh MethodParam copies.
 */
package com.telsaria.studio.common.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ServiceMethod {

    public static final String NAME_KEY = "name";
    public static final String REST_ALLOWED_KEY = "restInvocationAllowed";
    public static final String PARAMS_KEY = "params";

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

    public ServiceMethod copyFrom(ServiceMethod other) {
        this.name = other.getName();
        this.restInvocationAllowed = other.isRestInvocationAllowed();
        // Clears this object's current list in place, so a list passed earlier to setParams and
        // still held elsewhere is emptied too.
        this.params.clear();
        for (MethodParam param : other.getParams()) {
            this.params.add(new MethodParam().copyFrom(param));
        }

        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServiceMethod that = (ServiceMethod) o;
        // The REST flag is left out, so two methods that differ only in it are equal. Parameters
        // compare by name alone, as MethodParam defines, so changing a parameter's type does not
        // affect equality.
        return Objects.equals(name, that.name) &&
                Objects.equals(params, that.params);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, params);
    }
}
