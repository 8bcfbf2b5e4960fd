/*
 * Fluent, mutable description of a class member to find or create: each setter returns the same
 * instance so calls can be chained, and navigation code reads the fields back. Signatures are kept
 * as a list of string arrays. getSignatures hands out a read-only view of the live list, so later
 * addSignature or clearSignatures calls show through it. toString formats signatures with
 * SignatureFormatter only when the member is a method.
 */
package com.telsaria.studio.ui;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MemberContext {

    private String name;
    private boolean method;
    private boolean fieldOnly;
    /**
     * Starts empty rather than null, so getSignatures and toString work before any signature is
     * added; each element is the varargs array from one addSignature call, stored as given.
     */
    private List<String[]> signatures = new ArrayList<>();
    private boolean create;
    private String modifier;
    private String owner;
    private String[] exceptions;

    public String getName() {
        return name;
    }

    public MemberContext setName(String name) {
        this.name = name;
        return this;
    }

    public boolean isMethod() {
        return method;
    }

    public MemberContext setMethod(boolean method) {
        this.method = method;
        return this;
    }

    public boolean isFieldOnly() {
        return fieldOnly;
    }

    public MemberContext setFieldOnly(boolean fieldOnly) {
        this.fieldOnly = fieldOnly;
        return this;
    }

    public List<String[]> getSignatures() {
        return Collections.unmodifiableList(signatures);
    }

    /**
     * Calling with no arguments stores an empty array, which toString renders as [].
     */
    public MemberContext addSignature(String... signature) {
        signatures.add(signature);
        return this;
    }

    public MemberContext clearSignatures() {
        signatures.clear();
        return this;
    }

    public boolean isCreate() {
        return create;
    }

    public MemberContext setCreate(boolean create) {
        this.create = create;
        return this;
    }

    public String[] getExceptions() {
        return exceptions;
    }

    public MemberContext setExceptions(String[] exceptions) {
        this.exceptions = exceptions;
        return this;
    }

    public String getModifier() {
        return modifier;
    }

    public MemberContext setModifier(String modifier) {
        this.modifier = modifier;
        return this;
    }

    public String getOwner() {
        return owner;
    }

    public MemberContext setOwner(String owner) {
        this.owner = owner;
        return this;
    }

    @Override
    public String toString() {
        // Example: a method named run with one signature ("int","String") and create false prints
        // Context{method, name='run', signatures=[[int,String]], create=false}; a field prints
        // Context{field, name='...', create=...} with no signature part.
        return "Context{" +
                (method ? "method" : "field") +
                ", name='" + name + '\'' +
                (method ? ", signatures=[" + Joiner.on(",").join(Iterables.transform(signatures, new SignatureFormatter(this))) + "]" : "") +
                ", create=" + create +
                '}';
    }
}
