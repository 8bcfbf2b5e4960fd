/*
 * Pairs a method's MethodInfo metadata with the Java source text of its body, so both travel as
 * one value; both fields can be read and replaced through plain getters and setters.
 */
package com.telsaria.studio.backend.entity;

import com.telsaria.studio.common.model.MethodInfo;

/**
 * Method and body grouping class
 */
public class GeneratedMethod {
    MethodInfo method;
    String body;

    public GeneratedMethod(MethodInfo method, String body) {
        this.method = method;
        this.body = body;
    }

    public MethodInfo getMethod() {
        return method;
    }

    public void setMethod(MethodInfo method) {
        this.method = method;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
