/*
 * Factories for AstNodePredicate instances that match an AstNode by type code and, for some, by
 * text. Every one except any returns false for a null node. The type codes are compared with
 * AstNode.getType exactly as given.
 */
package com.telsaria.studio.backend.ast;

import javax.annotation.Nullable;

public class AstNodePredicates {

    /**
     * Matches every node, null included, so find returns the node it starts from.
     */
    public static AstNodePredicate any() {
        return new AstNodePredicate() {
            @Override
            public boolean apply(@Nullable AstNode node) {
                return true;
            }
        };
    }

    /**
     * Matches when the node's type equals any given code; with no codes, nothing matches.
     */
    public static AstNodePredicate types(final int... types) {
        return new AstNodePredicate() {
            @Override
            public boolean apply(@Nullable AstNode node) {
                if (node == null)
                    return false;

                int type = node.getType();

                for (int t : types) {
                    if (type == t)
                        return true;
                }

                return false;
            }
        };
    }

    /**
     * Single-code form of types.
     */
    public static AstNodePredicate type(final int type) {
        return new AstNodePredicate() {
            @Override
            public boolean apply(@Nullable AstNode node) {
                return (node != null) && (node.getType() == type);
            }
        };
    }

    /**
     * Type 87 with text equal to name; a null name throws NullPointerException once a type-87 node
     * is tested.
     */
    public static AstNodePredicate groovyIdentifierName(final String name) {
        return new AstNodePredicate() {
            @Override
            public boolean apply(@Nullable AstNode node) {
                return (node != null) && (node.getType() == 87) && name.equals(node.getText());
            }
        };
    }

    /**
     * Type 87 with str occurring anywhere in the text.
     */
    public static AstNodePredicate groovyIdentifierContains(final String str) {
        return new AstNodePredicate() {
            @Override
            public boolean apply(@Nullable AstNode node) {
                return (node != null) && (node.getType() == 87) && node.getText().contains(str);
            }
        };
    }

    /**
     * This and the next two test type-88 text by substring, exact equality and prefix, in that
     * order.
     */
    public static AstNodePredicate groovyStringLiteralContains(final String str) {
        return new AstNodePredicate() {
            @Override
            public boolean apply(@Nullable AstNode node) {
                return (node != null) && (node.getType() == 88) && node.getText().contains(str);
            }
        };
    }

    public static AstNodePredicate groovyStringLiteralEquals(final String str) {
        return new AstNodePredicate() {
            @Override
            public boolean apply(@Nullable AstNode node) {
                return (node != null) && (node.getType() == 88) && node.getText().equals(str);
            }
        };
    }

    public static AstNodePredicate groovyStringLiteralStartsWith(final String str) {
        return new AstNodePredicate() {
            @Override
            public boolean apply(@Nullable AstNode node) {
                return (node != null) && (node.getType() == 88) && node.getText().startsWith(str);
            }
        };
    }

    /**
     * Type 58 with exact text equality.
     */
    public static AstNodePredicate javaIdentifierName(final String name) {
        return new AstNodePredicate() {
            @Override
            public boolean apply(@Nullable AstNode node) {
                return (node != null) && (node.getType() == 58) && name.equals(node.getText());
            }
        };
    }

    /**
     * Same check as javaIdentifierName, but with the type code supplied by the caller.
     */
    public static AstNodePredicate sourceIdentifierName(final int identType, final String name) {
        return new AstNodePredicate() {
            @Override
            public boolean apply(@Nullable AstNode node) {
                return (node != null) && (node.getType() == identType) && name.equals(node.getText());
            }
        };
    }

    /**
     * Type 139 with str occurring anywhere in the text.
     */
    public static AstNodePredicate javaStringLiteralContains(final String str) {
        return new AstNodePredicate() {
            @Override
            public boolean apply(@Nullable AstNode node) {
                return (node != null) && (node.getType() == 139) && node.getText().contains(str);
            }
        };
    }
}
