/*
 * Defines a navigator that takes a Context and moves to a code element. Context is a fluent
 * builder: each setter returns the same instance, so calls can be chained. It describes the target
 * as a method with overload signatures, a class annotation, or neither, plus a create flag with a
 * modifier, type and parameter names for building a missing method.
 */
package com.telsaria.studio.ui;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Common interface for navigators related to source code.
 */
public interface CodeNavigator {

    /**
     * Moves to the element described by the given context.
     */
    public void navigate(Context context);

    /**
     * Common model class of navigation context
     */
    class Context {
        private String name;
        private boolean method;
        private boolean annotation;
        /**
         * Each entry lists the parameter types of one accepted overload.
         */
        private List<String[]> signatures = new ArrayList<>();
        private boolean create;
        private String modifier;
        private String type;
        private String[] paramNames;

        public String getName() {
            return name;
        }

        public Context setName(String name) {
            this.name = name;
            return this;
        }

        public boolean isMethod() {
            return method;
        }

        public Context setMethod(boolean method) {
            this.method = method;
            return this;
        }

        public boolean isAnnotation() {
            return annotation;
        }

        public Context setAnnotation(boolean annotation) {
            this.annotation = annotation;
            return this;
        }
        /**
         * Returns a read-only view, not a copy, so signatures added later through addSignature
         * show through it.
         */
        public List<String[]> getSignatures() {
            return Collections.unmodifiableList(signatures);
        }

        /**
         * Each call adds one overload. A call with no arguments adds an empty array.
         */
        public Context addSignature(String... paramTypes) {
            signatures.add(paramTypes);
            return this;
        }

        public Context clearSignatures() {
            signatures.clear();
            return this;
        }

        public boolean isCreate() {
            return create;
        }

        public Context setCreate(boolean create) {
            this.create = create;
            return this;
        }

        public String[] getParamNames() {
            return paramNames;
        }

        public Context setParamNames(String... paramNames) {
            this.paramNames = paramNames;
            return this;
        }

        public String getModifier() {
            return modifier;
        }

        public Context setModifier(String modifier) {
            this.modifier = modifier;
            return this;
        }

        public String getType() {
            return type;
        }

        public Context setType(String type) {
            this.type = type;
            return this;
        }

        @Override
        public String toString() {
            // A method context prints as Context{method, name='run',
            // signatures=[[String],[int,long]], create=false}. Any non-method context, annotations
            // included, prints as field and shows no signatures.
            return "Context{" +
                    (method ? "method" : "field") +
                    ", name='" + name + '\'' +
                    (method ? ", signatures=[" + Joiner.on(",").join(Iterables.transform(signatures, new Function<String[], String>() {
                        @Override
                        public String apply(@Nullable String[] input) {
                            return "[" + Joiner.on(",").join(input) + "]";
                        }
                    })) + "]" : "") +
                    ", create=" + create +
                    '}';
        }
    }
}
