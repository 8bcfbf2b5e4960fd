package com.telsaria.studio.backend.ast;

import com.telsaria.studio.backend.ast.java.JavaTokenTypes;
import com.telsaria.studio.common.model.SourceType;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

import org.codehaus.groovy.antlr.parser.GroovyTokenTypes;

/**
 * Walks an AstNode tree and hands each node to the Visitor callback named after the node's token
 * type: CLASS_DEF goes to visitClassDef, LITERAL_class to visitLiteralclass, STRING_LITERAL to
 * visitStringLiteral. The token names come from the grammar of the source type (JavaTokenTypes for
 * Java, Groovy's GroovyTokenTypes for Groovy); a type without a callback, such as the synthetic
 * root (type 0), goes to visitDefault.
 * Subclasses decide the order in accept; unvisitedNodes holds the nodes still to be visited, and
 * openingVisit takes a node out of it.
 */
public abstract class TraversalHelper {

    private static final Map<SourceType, Map<Integer, Method>> VISIT_METHODS = new HashMap<>();

    protected LinkedHashSet<AstNode> unvisitedNodes;

    protected final Visitor visitor;

    private final Map<Integer, Method> visitMethods;

    public TraversalHelper(Visitor visitor) {
        this(visitor, SourceType.JAVA);
    }

    public TraversalHelper(Visitor visitor, SourceType sourceType) {
        this.visitor = visitor;
        this.visitMethods = getVisitMethods(sourceType);
    }

    /**
     * Visits the tree from t: setUp, accept, tearDown.
     */
    public void process(AstNode t) {
        setUp(t);
        accept(t);
        tearDown();
    }

    public void setUp(AstNode t) {
        visitor.setUp();
    }

    public void tearDown() {
        visitor.tearDown();
    }

    protected abstract void accept(AstNode currentNode);

    protected void acceptChildren(AstNode t) {
        for (AstNode child : t.getChildren()) {
            accept(child);
        }
    }

    protected void push(AstNode t) {
        visitor.push(t);
    }

    protected AstNode pop() {
        return visitor.pop();
    }

    protected void openingVisit(AstNode t) {
        if (unvisitedNodes != null) {
            unvisitedNodes.remove(t);
        }
        visit(t, Visitor.VisitType.OPENING_VISIT);
    }

    protected void closingVisit(AstNode t) {
        visit(t, Visitor.VisitType.CLOSING_VISIT);
    }

    private void visit(AstNode t, Visitor.VisitType visitType) {
        Method method = visitMethods.get(t.getType());
        try {
            if (method != null) {
                method.invoke(visitor, t, visitType);
            } else {
                visitor.visitDefault(t, visitType);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
    }

    private static synchronized Map<Integer, Method> getVisitMethods(SourceType sourceType) {
        SourceType key = sourceType == SourceType.GROOVY ? SourceType.GROOVY : SourceType.JAVA;
        return VISIT_METHODS.computeIfAbsent(key, type -> Collections.unmodifiableMap(
                mapTokens(type == SourceType.GROOVY ? GroovyTokenTypes.class : JavaTokenTypes.class)));
    }

    /**
     * Maps each int constant of the token types interface to the Visitor method named "visit" plus
     * the constant's name in camel case.
     */
    private static Map<Integer, Method> mapTokens(Class<?> tokenTypes) {
        Map<String, Method> methods = new HashMap<>();
        for (Method method : Visitor.class.getMethods()) {
            if (method.getParameterCount() == 2 && method.getName().startsWith("visit")) {
                methods.put(method.getName(), method);
            }
        }
        Map<Integer, Method> result = new HashMap<>();
        for (Field field : tokenTypes.getFields()) {
            if (field.getType() != int.class || !Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            Method method = methods.get("visit" + camelCase(field.getName()));
            if (method != null) {
                try {
                    result.putIfAbsent(field.getInt(null), method);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return result;
    }

    /**
     * "CLASS_DEF" gives "ClassDef", "LITERAL_class" gives "Literalclass".
     */
    private static String camelCase(String tokenName) {
        StringBuilder sb = new StringBuilder();
        for (String part : tokenName.split("_")) {
            if (part.isEmpty()) {
                continue;
            }
            if (part.equals(part.toUpperCase(Locale.ROOT))) {
                sb.append(part.charAt(0)).append(part.substring(1).toLowerCase(Locale.ROOT));
            } else {
                // Keyword literals keep their lowercase keyword: LITERAL_class.
                sb.append(part);
            }
        }
        return sb.toString();
    }
}
