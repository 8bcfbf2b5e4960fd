/*
 * Static factories that build a fresh predicate on each call, so callers depend only on
 * NodePredicate and never on the package-private implementation classes.
 */
package com.telsaria.studio.backend.ast;

public class NodePredicates {
    public static NodePredicate any() {
        return new AnyNodePredicate();
    }

    /**
     * Called with no arguments, the predicate matches nothing; the varargs array is passed along
     * as is.
     */
    public static NodePredicate ofTypes(int... types) {
        return new TypeInPredicate(types);
    }

    public static NodePredicate ofType(int type) {
        return new TypePredicate(type);
    }

    public static NodePredicate hasLiteral(String literalName) {
        return new LiteralEqualsPredicate(literalName);
    }

    public static NodePredicate nameContains(String name) {
        return new NameContainsPredicate(name);
    }

    public static NodePredicate nameEquals(String name) {
        return new NameEqualsPredicate(name);
    }

    public static NodePredicate nameStartsWith(String name) {
        return new NameStartsWithPredicate(name);
    }

    /**
     * Fixed to type code 58, while textContains below tests type code 139, so the two do not check
     * the same kind of node.
     */
    public static NodePredicate textEquals(String text) {
        return new TextEqualsPredicate(text);
    }

    public static NodePredicate ofTypeAndText(int type, String text) {
        return new TypeTextPredicate(type, text);
    }

    public static NodePredicate textContains(String text) {
        return new TextContainsPredicate(text);
    }
}
