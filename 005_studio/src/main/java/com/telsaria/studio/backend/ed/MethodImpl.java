package com.telsaria.studio.backend.ed;

import com.telsaria.studio.common.model.Method;

/**
 * A method's model together with its source text, as inserted into a class body.
 */
public class MethodImpl {

    private Method method;
    private String implementation;

    public MethodImpl(Method method, String implementation) {
        this.method = method;
        this.implementation = implementation;
    }

    public Method getMethod() {
        return method;
    }

    public String getImplementation() {
        return implementation;
    }
}
