/*
 * A read-only view of one REST parameter that exposes just its name and its type text.
 */
package com.telsaria.studio.common.model.readonly;

import com.telsaria.studio.common.model.RestParam;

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
