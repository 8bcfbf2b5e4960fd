/*
 * Pairs a REST service with an optional method, giving templates read-only views of both and a
 * readable label. The label is just the service name when no method is set, otherwise
 * service.method(params).
 */
package com.telsaria.studio.common.model.template;

import com.telsaria.studio.common.ClassNames;
import com.telsaria.studio.common.model.RestService;
import com.telsaria.studio.common.model.ServiceMethod;
import com.telsaria.studio.common.model.readonly.ReadOnlyRestMethod;
import com.telsaria.studio.common.model.readonly.ReadOnlyRestService;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class ServiceMethodInfo {

    private final RestService service;
    private final ServiceMethod method;

    public ServiceMethodInfo(RestService service, ServiceMethod method) {
        this.service = service;
        this.method = method;
    }

    public ReadOnlyRestService getService() {
        return new ReadOnlyRestService(service);
    }

    public ReadOnlyRestMethod getMethod() {
        // A missing method yields null instead of a wrapper, so callers must check before use.
        return method != null ? new ReadOnlyRestMethod(method) : null;
    }

    @Override
    public String toString() {
        if (method == null) {
            return service.getName();
        }
        List<String> params = method.getParams().stream().map(p -> {
            // A parameter without a type gets an empty type name, so its entry becomes a leading
            // space plus the name, such as " count".
            String typeShortName = p.getType() != null ? ClassNames.forType(p.getType()).simpleName() : "";
            return String.format("%s %s", typeShortName, p.getName());
        }).collect(Collectors.toList());

        // Parameter entries are joined with ", ", and no parameters give empty parentheses.
        return String.format("%s.%s(%s)", service.getName(), method.getName(), StringUtils.join(params, ", "));
    }
}
