/*
 * Read-only view of a REST service that gives its name and its methods; each call wraps every
 * method in a new ReadOnlyRestMethod and returns a fresh list.
 */
package com.telsaria.studio.backend.model.readonly;

import com.telsaria.studio.backend.model.RestService;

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
        return restService.getMethods().stream().map(ReadOnlyRestMethod::new).collect(Collectors.toList());
    }
}
