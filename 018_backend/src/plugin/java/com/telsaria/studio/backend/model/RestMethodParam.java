/*
 * Exposes a REST method parameter element's name and type as strings, reading each value inside
 * MetadataUtil.ra. Two params are equal when their names match.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.dom.restservice.RestMethodParamElement;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.openapi.util.Computable;

import java.util.Objects;

public class RestMethodParam implements RestParam {

    public static final String NAME = "name";
    public static final String TYPE = "type";

    private RestMethodParamElement element;

    public RestMethodParam(RestMethodParamElement element) {
        this.element = element;
    }

    @Override
    public String getName() {
        // The cast fixes the lambda's target type as Computable<String> for the call to ra.
        return MetadataUtil.ra((Computable<String>) () -> element.getParamName().getValue());
    }

    @Override
    public String getType() {
        return MetadataUtil.ra((Computable<String>) () -> element.getParamType().getValue());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RestMethodParam that = (RestMethodParam) o;
        // Only the name is compared, so params with the same name but different types are equal.
        // hashCode also uses only the name, which keeps it consistent with equals.
        return Objects.equals(getName(), that.getName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getName());
    }
}
