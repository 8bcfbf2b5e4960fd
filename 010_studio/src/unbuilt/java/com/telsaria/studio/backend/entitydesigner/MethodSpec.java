/*
 * Pairs a method descriptor with the source text of that method, as the interface mixin builders
 * create them; both parts can be replaced through plain getters and setters.
 */
package com.telsaria.studio.backend.entitydesigner;

import com.telsaria.studio.common.model.MethodDescriptor;

public class MethodSpec {

    MethodDescriptor method;
    String code;

    public MethodSpec(MethodDescriptor method, String code) {
        this.method = method;
        this.code = code;
    }

    public MethodDescriptor getMethod() {
        return method;
    }

    public void setMethod(MethodDescriptor method) {
        this.method = method;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
