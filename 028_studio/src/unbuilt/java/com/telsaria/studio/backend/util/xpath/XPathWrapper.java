/*
 * Evaluates one fixed XPath expression against PSI XML tags, with variables and functions bound by
 * the caller layered over those the XPath support already provides. The bind methods fill two
 * per-instance Jaxen contexts and return this for chaining. Each find call compiles the expression
 * afresh for the context tag's file and wraps the compiled expression's own contexts together with
 * the bound ones. The same context objects are reused, so bindings added after a find are seen by
 * the next find.
 */
package com.telsaria.studio.backend.util.xpath;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.intellij.plugins.xpathView.support.XPathSupport;
import org.intellij.plugins.xpathView.util.Namespace;
import org.jaxen.Function;
import org.jaxen.FunctionContext;
import org.jaxen.JaxenException;
import org.jaxen.SimpleFunctionContext;
import org.jaxen.SimpleVariableContext;
import org.jaxen.UnresolvableException;
import org.jaxen.VariableContext;
import org.jaxen.XPath;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XPathWrapper {
    private static final com.intellij.openapi.diagnostic.Logger log = Logger.getInstance(XPathWrapper.class);
    private static final XPathSupport SUPPORT = XPathSupport.getInstance();

    private final SimpleVariableContext variableContext = new SimpleVariableContext();
    private final SimpleFunctionContext functionContext = new SimpleFunctionContext();
    private final String expr;
    private Namespace[] namespaces;

    public XPathWrapper(String expr, Namespace... namespaces) {
        this.expr = expr;
        this.namespaces = namespaces;
    }

    /**
     * Binding the same name again replaces the earlier value in the shared variable context.
     */
    public XPathWrapper bindVariable(String name, Object value) {
        this.variableContext.setVariableValue(name, value);
        return this;
    }

    public XPathWrapper bindFunction(String namespace, String name, Function value) {
        this.functionContext.registerFunction(namespace, name, value);
        return this;
    }

    @Nullable
    public <T extends XmlElement> T findFirst(XmlTag context) {
        // Returns null on an empty result; T is unchecked, so a node of another type surfaces as a
        // ClassCastException at the caller's assignment.
        List<T> result = this.find(context);
        return result.isEmpty() ? null : result.get(0);
    }

    @NotNull
    public <T extends XmlElement> T findFirstNN(XmlTag context) {
        // Throws NullPointerException when the expression matches nothing.
        return Objects.requireNonNull(this.findFirst(context));
    }

    public <T extends XmlElement> List<T> find(XmlTag context) {
        try {
            // The context tag must live in an XmlFile, or the cast throws; the namespaces are
            // passed along so that prefixes in the expression resolve.
            XPath xpath = SUPPORT.createXPath((XmlFile) context.getContainingFile(), this.expr, Arrays.asList(this.namespaces));
            FunctionContext functionContext = xpath.getFunctionContext();
            VariableContext variableContext = xpath.getVariableContext();
            // The compiled expression's own contexts come first, so its definitions win over
            // bindings of the same name; bound entries are used only where it has none.
            xpath.setVariableContext(new GroupVariableContext(variableContext, this.variableContext));
            xpath.setFunctionContext(new GroupFunctionContext(functionContext, this.functionContext));
            return (List) xpath.evaluate(context);
        } catch (JaxenException e) {
            log.warn(e);
            // Evaluation errors are logged and rethrown unchecked, so callers never see a
            // JaxenException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Resolves a function by asking each delegate in constructor order and returning the first
     * answer. A delegate that throws UnresolvableException is skipped, while any other exception
     * propagates.
     */
    public static class GroupFunctionContext implements FunctionContext {
        private FunctionContext[] delegates;

        public GroupFunctionContext(FunctionContext... delegates) {
            this.delegates = delegates;
        }

        @Override
        public Function getFunction(String namespace, String prefix, String localName) throws UnresolvableException {
            FunctionContext[] contexts = this.delegates;
            int length = contexts.length;

            for(int i = 0; i < length; ++i) {
                FunctionContext delegate = contexts[i];

                try {
                    return delegate.getFunction(namespace, prefix, localName);
                } catch (UnresolvableException e) {
                    // not found here, try the next delegate
                }
            }

            throw new UnresolvableException(String.format("Function %s not found", localName));
        }
    }

    /**
     * Uses the same lookup order as the function group, applied to variable values; a null value
     * returned by a delegate is passed back as is.
     */
    public static class GroupVariableContext implements VariableContext {
        private VariableContext[] delegates;

        public GroupVariableContext(VariableContext... delegates) {
            this.delegates = delegates;
        }

        @Override
        public Object getVariableValue(String namespace, String prefix, String localName) throws UnresolvableException {
            VariableContext[] contexts = this.delegates;
            int length = contexts.length;

            for(int i = 0; i < length; ++i) {
                VariableContext delegate = contexts[i];

                try {
                    return delegate.getVariableValue(namespace, prefix, localName);
                } catch (UnresolvableException e) {
                    // not found here, try the next delegate
                }
            }

            throw new UnresolvableException(String.format("Variable %s not found", localName));
        }
    }
}
