/*
 * Pairs a REST service with an optional method, handing out read-only wrappers for each and a
 * readable label built from the service name, the method name and the parameter list.
 */
package com.telsaria.studio.common.model.template;

import com.telsaria.studio.common.ClassName;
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
        // Builds a new wrapper on every call and, unlike getMethod, does no null check on the
        // service.
        return new ReadOnlyRestService(service);
    }

    public ReadOnlyRestMethod getMethod() {
        // A null method means the info stands for the service as a whole, so callers must handle a
        // null result.
        return method != null ? new ReadOnlyRestMethod(method) :
                null;
    }

    /**
     * Without a method it gives the service name; otherwise it renders as
     * Service.method(Type name, ...).
     */
    @Override
    public String toString() {
        if (method == null) {
            return service.getName();
        }
        List<String> params = method.getParams().stream().map(p -> {
            // A parameter without a type renders with an empty type and a leading space, for
            // example " id". Example: method find(Long id, String name) on OrderService gives
            // "OrderService.find(Long id, String name)".
            String paramType = p.getType() != null ?
                    ClassName.from(p.getType()).getSimple() : "";
            return String.format("%s %s", paramType, p.getName());
        }).collect(Collectors.toList());
        return String.format("%s.%s(%s)", service.getName(), method.getName(),
                StringUtils.join(params, ", "));
    }
}
