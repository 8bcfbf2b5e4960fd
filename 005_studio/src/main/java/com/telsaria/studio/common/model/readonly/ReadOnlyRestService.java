/*
 * Exposes a REST service's name and its methods, wrapping each method as a ReadOnlyRestMethod in a
 * fresh list on every call.
 */
package com.telsaria.studio.common.model.readonly;

import com.telsaria.studio.common.model.RestService;

import java.util.List;
import java.util.stream.Collectors;

public class ReadOnlyRestService {
    private final RestService restService;

    public ReadOnlyRestService(RestService restService) {
        this.restService = restService;
    }

    public String getName() {
        return restService.getName();
    }

    public List<ReadOnlyRestMethod> getRestMethods() {
        return restService.getRestMethods().stream().map(ReadOnlyRestMethod::new).collect(Collectors.toList());
    }

}
