/*
 * Wraps a named, typed parameter for read-only use, exposing only its name and its type text.
 */
package com.telsaria.studio.common.model.readonly;

import com.telsaria.studio.common.model.NamedTyped;

public class ReadOnlyRestParam {

    private final NamedTyped restParam;

    public ReadOnlyRestParam(NamedTyped restParam) {
        this.restParam = restParam;
    }

    public String getName() {
        return restParam.getName();
    }

    public String getType() {
        return restParam.getType();
    }
}
