/*
 * Mutable description of a navigation target, passed to NavigationListener.navigate. It holds a
 * name, method or class flags, candidate parameter signatures, and, for creation, modifier, return
 * type and exceptions. Every setter returns this, so calls chain.
 */
package com.telsaria.studio.ui;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NavigationContext {
    private String name;
    private boolean method;
    private boolean isClass;
    /**
     * Each entry is one candidate parameter-type list; AceCodeNavigator matches against all of
     * them but creates from only the first.
     */
    private List<String[]> signatures = new ArrayList<>();
    private boolean create;
    private String modifier;
    private String returnType;
    private String[] exceptions;

    public String getName() {
        return name;
    }

    public NavigationContext setName(String name) {
        this.name = name;
        return this;
    }

    public boolean isMethod() {
        return method;
    }

    public NavigationContext setMethod(boolean method) {
        this.method = method;
        return this;
    }

    public boolean isClass() {
        return isClass;
    }

    public NavigationContext setClass(boolean aClass) {
        isClass = aClass;
        return this;
    }

    public List<String[]> getSignatures() {
        // Read-only view over the live list; later addSignature calls show through it.
        return Collections.unmodifiableList(signatures);
    }

    /**
     * Stores the varargs array itself; passing an existing array shares it with the caller.
     */
    public NavigationContext addSignature(String... types) {
        this.signatures.add(types);
        return this;
    }

    public NavigationContext clearSignatures() {
        this.signatures.clear();
        return this;
    }

    public boolean isCreate() {
        return create;
    }

    public NavigationContext setCreate(boolean create) {
        this.create = create;
        return this;
    }

    public String[] getExceptions() {
        return exceptions;
    }

    public NavigationContext setExceptions(String[] exceptions) {
        this.exceptions = exceptions;
        return this;
    }

    public String getModifier() {
        return modifier;
    }

    public NavigationContext setModifier(String modifier) {
        this.modifier = modifier;
        return this;
    }

    public String getReturnType() {
        return returnType;
    }

    public NavigationContext setReturnType(String returnType) {
        this.returnType = returnType;
        return this;
    }

    @Override
    public String toString() {
        // The label is "field" whenever the method flag is false. For example, name "save", method
        // true and signature ("String","int") give Context{method, name='save',
        // signatures=[[String,int]], create=false}.
        return "Context{" +
                (method ? "method" : "field") +
                ", name='" + name + '\'' +
                (method ? ", signatures=[" + Joiner.on(",").join(Iterables.transform(signatures, new SignatureFormatter(this))) + "]" : "") +
                ", create=" + create +
                '}';
    }
}
