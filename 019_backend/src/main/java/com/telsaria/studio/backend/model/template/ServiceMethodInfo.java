/*
 * Pairs a REST service with one of its methods, or with none, and renders the pair as a one-line
 * signature for display. The getters wrap the stored model objects in read-only views, building a
 * new wrapper on each call.
 */
package com.telsaria.studio.backend.model.template;

import com.telsaria.studio.common.model.RestMethod;
import com.telsaria.studio.common.model.RestService;
import com.telsaria.studio.common.model.readonly.ReadOnlyRestMethod;
import com.telsaria.studio.common.model.readonly.ReadOnlyRestService;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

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
        // A service-only pair has no method, so callers get null rather than a wrapper around
        // null.
        return method != null ? new ReadOnlyRestMethod(method) : null;
    }

    @Override
    public String toString() {
        // Without a method the text is just the service name, e.g. "Orders".
        if (method == null) {
            return service.getName();
        }
        List<String> paramLines = method.getParams().stream()
                .map(param -> {
                    // A parameter with no type still gets its name, but the line starts with a
                    // space, e.g. " id".
                    String typeName = param.getType() != null ? getSimpleTypeName(param.getType()) : "";
                    return String.format("%s %s", typeName, param.getName());
                })
                .collect(Collectors.toList());
        // For service "Orders" and params ("java.lang.String" id, "int" limit) this gives
        // "Orders.find(String id, int limit)".
        return String.format("%s.%s(%s)", service.getName(), method.getName(), StringUtils.join(paramLines, ", "));
    }

    private String getSimpleTypeName(String typeName) {
        // Keeps only the part after the last dot, so "java.lang.String" becomes "String" and "int"
        // is returned unchanged.
        int lastDot = typeName.lastIndexOf('.');
        if (lastDot == -1) {
            return typeName;
        }
        return typeName.substring(lastDot + 1);
    }
}
