/*
 * Model view of one REST method parameter element, reading its name and type through
 * MetadataUtil.ra on each call. Equality compares name and type, while the hash uses only the
 * name. This stays consistent because equal parameters always share a name.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.dom.restservice.RestMethodParamElement;
import com.telsaria.studio.backend.util.MetadataUtil;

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
        return MetadataUtil.ra(() -> element.getParamName().getValue());
    }

    @Override
    public String getType() {
        return MetadataUtil.ra(() -> element.getParamType().getValue());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        RestMethodParam that = (RestMethodParam) o;
        return Objects.equals(getName(), that.getName()) &&
                Objects.equals(getType(), that.getType());
    }

    @Override
    public int hashCode() {
        // Parameters with the same name but different types get the same hash yet still compare
        // unequal.
        return Objects.hash(getName());
    }

}
