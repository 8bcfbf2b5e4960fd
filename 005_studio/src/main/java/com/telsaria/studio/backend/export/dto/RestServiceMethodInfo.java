package com.telsaria.studio.backend.export.dto;

import com.telsaria.studio.common.model.template.ServiceMethodInfo;

/**
 * A service method given to a front-end template by the names of its service and method, as in
 * the exported model. Serialized reflectively, so each field name becomes a JSON key.
 */
public class RestServiceMethodInfo {
    public String serviceName;
    public String methodName;

    public RestServiceMethodInfo(ServiceMethodInfo serviceMethodInfo) {
        this.serviceName = serviceMethodInfo.getService().getName();
        this.methodName = serviceMethodInfo.getMethod() != null ? serviceMethodInfo.getMethod().getName() : null;
    }
}
