/*
 * Pairs a REST service with one of its methods, or with none to stand for the whole service. It
 * hands out read-only wrappers of each and renders a signature-like label.
 */
package com.telsaria.studio.common.model.template;

import com.telsaria.studio.common.ClassRef;
import com.telsaria.studio.common.model.RestMethod;
import com.telsaria.studio.common.model.RestService;
import com.telsaria.studio.common.model.readonly.ReadOnlyRestMethod;
import com.telsaria.studio.common.model.readonly.ReadOnlyRestService;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class ServiceMethodInfo {

    private final RestService service;
    private final RestMethod method;

    public ServiceMethodInfo(RestService service, RestMethod method) {
        this.service = service;
        this.method = method;
    }

    public ReadOnlyRestService getService() {
        return new ReadOnlyRestService(service);
    }

    public ReadOnlyRestMethod getMethod() {
        // A missing method yields null rather than an empty wrapper.
        return method != null ? new ReadOnlyRestMethod(method) : null;
    }

    @Override
    public String toString() {
        // With no method, the label is just the service name.
        if (method == null) {
            return service.getName();
        }
        List<String> params = method.getParams().stream()
                .map(restParam -> {
                    // A parameter with no type gets an empty type, so its entry becomes " name"
                    // with a leading space.
                    String type = restParam.getType() != null ? ClassRef.fromString(restParam.getType()).getDisplayName() : "";
                    return String.format("%s %s", type, restParam.getName());
                })
                .collect(Collectors.toList());

        // For example, service "Users", method "find" and entries "int id" and " x" give
        // "Users.find(int id,  x)".
        return String.format("%s.%s(%s)", service.getName(), method.getName(), StringUtils.join(params, ", "));
    }
}
