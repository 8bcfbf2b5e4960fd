/*
 * Exposes a REST method's name and its parameters, wrapping each parameter as a ReadOnlyRestParam
 * in a new list on every call.
 */
package com.telsaria.studio.common.model.readonly;

import com.telsaria.studio.common.model.RestMethod;

import java.util.List;
import java.util.stream.Collectors;

public class ReadOnlyRestMethod {
    private final RestMethod restMethod;

    public ReadOnlyRestMethod(RestMethod restMethod) {
        this.restMethod = restMethod;
    }

    public String getName() {
        return restMethod.getName();
    }

    public List<ReadOnlyRestParam> getParams() {
        return restMethod.getParams().stream().map(ReadOnlyRestParam::new).collect(Collectors.toList());
    }

}
