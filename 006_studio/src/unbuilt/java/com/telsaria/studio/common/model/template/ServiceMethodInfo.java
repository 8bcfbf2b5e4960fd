/*
 * Pairs a service model with an optional method descriptor and exposes both through read-only
 * wrappers, built anew on each getter call. toString gives "Service.method(Type name, ...)", or
 * just the service name when there is no method.
 */
package com.telsaria.studio.common.model.template;

import com.telsaria.studio.common.TypeResolver;
import com.telsaria.studio.common.model.MethodDescriptor;
import com.telsaria.studio.common.model.ServiceModel;
import com.telsaria.studio.common.model.readonly.ReadOnlyRestMethod;
import com.telsaria.studio.common.model.readonly.ReadOnlyRestService;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class ServiceMethodInfo {
    private final ServiceModel service;
    private final MethodDescriptor method;

    public ServiceMethodInfo(ServiceModel service, MethodDescriptor method) {
        this.service = service;
        this.method = method;
    }

    public ReadOnlyRestService getService() {
        return new ReadOnlyRestService(service);
    }

    public ReadOnlyRestMethod getMethod() {
        // A null method descriptor yields null rather than a wrapper, so callers must check before
        // use.
        return method != null ? new ReadOnlyRestMethod(method) : null;
    }

    @Override
    public String toString() {
        if (method == null) {
            return service.getName();
        }
        List<String> paramStrings = method.getParams().stream().map(param -> {
            // An untyped parameter gets an empty type name, so it renders with a leading space, as
            // " name".
            String format = param.getType() != null ? TypeResolver.resolve(param.getType()).getShortName() : "";
            return String.format("%s %s", format, param.getName());
        }).collect(Collectors.toList());
        // Parameter strings are joined with ", "; an empty parameter list gives
        // "Service.method()".
        return String.format("%s.%s(%s)", service.getName(), method.getName(), StringUtils.join(paramStrings, ", "));
    }
}
