/*
 * Pairs a Method model with the complete source text of that method, including annotation,
 * signature and body, as InterfaceTemplateFactory builds it.
 */
package com.telsaria.studio.backend.entity;

import com.telsaria.studio.common.model.Method;

public class MethodSnippet {
    Method method;
    String body;

    public MethodSnippet(Method method, String body) {
        this.method = method;
        this.body = body;
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
