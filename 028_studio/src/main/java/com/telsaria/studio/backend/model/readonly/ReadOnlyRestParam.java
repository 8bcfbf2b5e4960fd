/*
 * Read-only view of a REST parameter that passes through the name and type of the wrapped
 * RestParam and never changes it.
 */
package com.telsaria.studio.backend.model.readonly;

import com.telsaria.studio.backend.model.RestParam;

public class ReadOnlyRestParam {
    private final RestParam restParam;

    public ReadOnlyRestParam(RestParam restParam) {
        this.restParam = restParam;
    }

    public String getName() {
        return restParam.getName();
    }

    public String getType() {
        return restParam.getType();
    }
}
