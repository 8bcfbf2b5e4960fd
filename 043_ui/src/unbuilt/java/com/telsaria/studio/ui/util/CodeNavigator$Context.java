/*
 * Mutable description of a named member, which is a method or a field depending on the method
 * flag. It holds a list of signatures, each a String array, along with create, annotation,
 * modifier, type and parameter-name settings. Every setter returns this so calls can be chained.
 */
package com.telsaria.studio.ui.util;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CodeNavigator$Context {
        private String name;
        private boolean method;
        private boolean annotation;
        /**
         * Each entry is one signature given as an array of strings; the list can grow only through
         * addSignature and be emptied by clearSignatures.
         */
        private List<String[]> signatures = new ArrayList<>();
        private boolean create;
        private String modifier;
        private String type;
        private String[] paramNames;

        public String getName() {
            return name;
        }

        public CodeNavigator$Context setName(String name) {
            this.name = name;
            return this;
        }

        public boolean isMethod() {
            return method;
        }

        public CodeNavigator$Context setMethod(boolean method) {
            this.method = method;
            return this;
        }

        public boolean isAnnotation() {
            return annotation;
        }

        public CodeNavigator$Context setAnnotation(boolean annotation) {
            this.annotation = annotation;
            return this;
        }

        public List<String[]> getSignatures() {
            // Read-only view of the live list: it reflects later addSignature and clearSignatures
            // calls, and it throws if a caller tries to modify it.
            return Collections.unmodifiableList(signatures);
        }

        public CodeNavigator$Context addSignature(String... signature) {
            // Stores the varargs array reference itself, so a caller that passes an existing array
            // and later changes it also changes the stored signature.
            signatures.add(signature);
            return this;
        }

        public CodeNavigator$Context clearSignatures() {
            signatures.clear();
            return this;
        }

        public boolean isCreate() {
            return create;
        }

        public CodeNavigator$Context setCreate(boolean create) {
            this.create = create;
            return this;
        }

        public String[] getParamNames() {
            return paramNames;
        }

        public CodeNavigator$Context setParamNames(String[] paramNames) {
            // Keeps the given array reference; getParamNames returns that same array, not a copy.
            this.paramNames = paramNames;
            return this;
        }

        public String getModifier() {
            return modifier;
        }

        public CodeNavigator$Context setModifier(String modifier) {
            this.modifier = modifier;
            return this;
        }

        public String getType() {
            return type;
        }

        public CodeNavigator$Context setType(String type) {
            this.type = type;
            return this;
        }

        @Override
        public String toString() {
            // Modifier, type, annotation and paramNames are not printed, and signatures appear
            // only for methods. For example, method "foo" with one signature ("int","String")
            // prints Context{method, name='foo', signatures=[[int,String]], create=false}.
            return "Context{" +
                    (method ? "method" : "field") +
                    ", name='" + name + '\'' +
                    (method ? ", signatures=[" + Joiner.on(",").join(Iterables.transform(signatures, ss -> "[" + Joiner.on(",").join(ss) + "]")) + "]" : "") +
                    ", create=" + create +
                    '}';
        }
    }
