/*
 * Wraps a service method for read-only use, exposing its name and its parameters as
 * ReadOnlyRestParam wrappers.
 */
package com.telsaria.studio.common.model.readonly;

import com.telsaria.studio.common.model.ServiceMethod;

import java.util.List;
import java.util.stream.Collectors;

public class ReadOnlyRestMethod {

    private final ServiceMethod restMethod;

    public ReadOnlyRestMethod(ServiceMethod restMethod) {
        this.restMethod = restMethod;
    }

    public String getName() {
        return restMethod.getName();
    }

    /**
     * Builds a new list of wrappers on each call, in the method's parameter order.
     */
    public List<ReadOnlyRestParam> getParams() {
        return restMethod.getParams().stream()
                .map(ReadOnlyRestParam::new)
                .collect(Collectors.toList());
    }
}
