/*
 * Pairs a service definition with a method and renders them as a readable call signature, for
 * example "Orders.find(String id)"; the two getters expose the pair, and toString builds the
 * signature from the method's parameter list.
 */
package com.telsaria.studio.common.model.template;

import com.telsaria.studio.common.TypeName;
import com.telsaria.studio.common.model.ServiceMethod;
import com.telsaria.studio.common.model.ServiceDef;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class ServiceMethodInfo {

    private ServiceDef service;
    private ServiceMethod method;

    public ServiceMethodInfo(ServiceDef service, ServiceMethod method) {
        this.service = service;
        this.method = method;
    }

    public ServiceDef getService() {
        return service;
    }

    public ServiceMethod getMethod() {
        return method;
    }

    @Override
    public String toString() {
        List<String> list = method.getParams().stream()
                .map(t -> {
                    // A parameter without a type still yields its name with a leading space, such
                    // as " id"; otherwise only the simple type name is kept.
                    String s = t.getType() != null ? TypeName.parse(t.getType()).getSimpleName() : "";
                    return String.format("%s %s", s, t.getName());
                })
                .collect(Collectors.toList());

        // With no parameters, the join is empty and the result reads like "Orders.list()".
        return String.format("%s.%s(%s)", service.getName(), method.getName(), StringUtils.join(list, ", "));
    }
}
