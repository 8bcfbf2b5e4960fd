/*
 * Declares a navigation callback and Context, a mutable parameter object that describes a code
 * member. Each setter returns the same Context so calls can be chained, for example new
 * Context().setName(n).setMethod(true).addSignature(a, b). Signatures are held as a list of
 * parameter arrays and exposed read-only.
 */
package com.telsaria.studio.ui.util;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public interface CodeNavigator {
    void navigate(Context context);

    class Context {
        private String name;
        private boolean method;
        private boolean annotation;
        /**
         * Each entry is one parameter list, and addSignature stores the passed array itself, not a
         * copy.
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

        public List<String[]> getSignatures() {
            // This is a read-only view over the live list, so later addSignature or
            // clearSignatures calls show through it.
            return Collections.unmodifiableList(signatures);
        }

        public Context addSignature(String... param) {
            signatures.add(param);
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
            // Prints method or field, then the name, then the signatures for methods only, each as
            // [a,b] and joined by commas. For example: Context{method, name='run',
            // signatures=[[int],[]], create=false}. Modifier, type and parameter names are not
            // printed.
            return "Context{" +
                    (method ? "method" : "field") +
                    ", name='" + name + '\'' +
                    (method ? ", signatures=[" + Joiner.on(",").join(Iterables.transform(signatures, new SignatureFormatter(this))) + "]" : "") +
                    ", create=" + create +
                    '}';
        }
    }
}
