/*
 * Read-only view of a REST method that exposes its name and, on each call to getParams, converts
 * every parameter into a new ReadOnlyRestParam in the method's order.
 */
package com.telsaria.studio.backend.model.readonly;

import com.telsaria.studio.backend.model.RestMethod;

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
