/*
 * Compiles an XPath expression against the XML file that holds a given tag, using the platform's
 * XPathSupport, and evaluates it with that tag as the context node. Callers bind variables and
 * functions on the wrapper's own Jaxen contexts before calling find. Each find builds a fresh
 * XPath and puts the expression's default contexts in front of the bound ones, so the first
 * context that resolves a name wins. findFirst and findFirstNN reduce find's result list to its
 * first element. The binding methods return the wrapper so calls can be chained.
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

/**
 * Simplify usage of {@link XPath}
 * <p>
 * Allows to bind variables, compile expression, execute find.
 */
public class XPathWrapper {

    private static final Logger log = Logger.getInstance(XPathWrapper.class);

    /**
     * One XPathSupport instance obtained at class load and shared by every wrapper.
     */
    private static final XPathSupport SUPPORT = XPathSupport.getInstance();

    /**
     * Bound values and functions live here for the wrapper's lifetime and are reused by every
     * later find call.
     */
    private final SimpleVariableContext variableContext = new SimpleVariableContext();
    private final SimpleFunctionContext functionContext = new SimpleFunctionContext();

    private final String expr;
    /**
     * Namespace mappings passed to createXPath as a list on each find; with no varargs given this
     * is an empty array, not null.
     */
    private Namespace[] ns;

    public XPathWrapper(String expr, Namespace... ns) {
        this.expr = expr;
        this.ns = ns;
    }

    /**
     * Returns this so calls chain, e.g. new XPathWrapper(expr).bindVariable("id",
     * v).findFirst(tag).
     */
    public XPathWrapper bindVariable(String name, Object value) {
        variableContext.setVariableValue(name, value);
        return this;
    }

    /**
     * The function is keyed by namespace URI and local name in this wrapper's context and is
     * consulted only after the expression's default function context.
     */
    public XPathWrapper bindFunction(String namespaceURI, String localName, Function function) {
        functionContext.registerFunction(namespaceURI, localName, function);
        return this;
    }

    /**
     * Delegates to find and returns the element at index 0, or null when nothing matched.
     */
    @Nullable
    public <T extends XmlElement> T findFirst(XmlTag contextNode) {
        List<T> found = find(contextNode);
        if (found.isEmpty()) {
            return null;
        }
        return found.get(0);
    }

    /**
     * Same lookup as findFirst, but an empty result throws NullPointerException from
     * Objects.requireNonNull instead of returning null.
     */
    @NotNull
    public <T extends XmlElement> T findFirstNN(XmlTag contextNode) {
        return Objects.requireNonNull(findFirst(contextNode));
    }

    /**
     * The cast of evaluate's result to List<T> is unchecked; element types are not verified here.
     */
    @SuppressWarnings("unchecked")
    public <T extends XmlElement> List<T> find(XmlTag contextNode) {
        try {
            // The tag's containing file is cast to XmlFile, so the tag must belong to an XML file;
            // the XPath is compiled anew on every call.
            XPath xPath = SUPPORT.createXPath(((XmlFile) contextNode.getContainingFile()), expr, Arrays.asList(ns));
            // The defaults created by createXPath are captured before they are replaced, so that
            // they stay reachable through the group contexts.
            FunctionContext functionContext = xPath.getFunctionContext();
            VariableContext variableContext = xPath.getVariableContext();

            // Default context first, wrapper's second: if both resolve the same name to a non-null
            // value, the default wins and the bound value is shadowed.
            xPath.setVariableContext(new GroupVariableContext(variableContext, this.variableContext));
            xPath.setFunctionContext(new GroupFunctionContext(functionContext, this.functionContext));

            return (List<T>) xPath.evaluate(contextNode);
        } catch (JaxenException e) {
            // Logged, then rethrown unchecked so callers need not handle JaxenException.
            log.error(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Combine several {@link FunctionContext} into one.
     * <p>
     * Just walk on all specified contexts until function is found first time.
     */
    private static class GroupFunctionContext implements FunctionContext {

        /**
         * Consulted in array order; null entries are skipped.
         */
        private final FunctionContext[] contexts;

        public GroupFunctionContext(FunctionContext... contexts) {
            this.contexts = contexts;
        }

        @Override
        public Function getFunction(String uri, String prefix, String localName) throws UnresolvableException {
            for (FunctionContext context : contexts) {
                if (context != null) {
                    Function function;
                    try {
                        function = context.getFunction(uri, prefix, localName);
                    } catch (UnresolvableException e) {
                        continue;
                    }
                    if (function != null) {
                        return function;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Combine several {@link VariableContext} into one.
     * <p>
     * Just walk on all specified contexts until variable is found first time.
     */
    private static class GroupVariableContext implements VariableContext {

        private final VariableContext[] contexts;

        public GroupVariableContext(VariableContext... vcs) {
            this.contexts = vcs;
        }

        @Override
        public Object getVariableValue(String uri, String prefix, String localName) throws UnresolvableException {
            for (VariableContext context : contexts) {
                if (context != null) {
                    Object value;
                    try {
                        value = context.getVariableValue(uri, prefix, localName);
                    } catch (UnresolvableException e) {
                        continue;
                    }
                    if (value != null) {
                        return value;
                    }
                }
            }
            return null;
        }
    }
}
