/*
 * Pairs a MethodModel describing a method with that method's full source text, which
 * EntityInterfaceBuilder stores per method name.
 */
package com.telsaria.studio.backend.editor;

import com.telsaria.studio.common.model.MethodModel;

public class MethodTemplate {

    /**
     * Fields are package-private, so same-package code can also read them directly.
     */
    MethodModel method;
    String body;

    public MethodTemplate(MethodModel method, String body) {
        this.method = method;
        this.body = body;
    }

    public MethodModel getMethod() {
        return method;
    }

    public void setMethod(MethodModel method) {
        this.method = method;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
