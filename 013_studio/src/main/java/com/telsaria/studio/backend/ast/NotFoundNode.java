/*
 * Sentinel that stands for a missing node: navigation returns the sentinel itself so chained
 * lookups never yield null, text is empty, type is 0, and position queries throw
 * UnsupportedOperationException.
 */
package com.telsaria.studio.backend.ast;

import groovyjarjarantlr.collections.AST;

import javax.annotation.Nonnull;

final class NotFoundNode extends AstNode {

    NotFoundNode(AST ast, AstNode parent) {
        super(ast, parent);
    }

    @Nonnull
    @Override
    public AstNode getParent() {
        return this;
    }

    @Nonnull
    @Override
    public AstNode getFirstChild() {
        return this;
    }

    @Nonnull
    @Override
    public AstNode getLastChild() {
        return this;
    }

    @Nonnull
    @Override
    public AstNode getNextSibling() {
        return this;
    }

    @Override
    public String getText() {
        return "";
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public int getLine() {
        throw new UnsupportedOperationException("Node is NOT_FOUND");
    }

    @Override
    public int getColumn() {
        throw new UnsupportedOperationException("Node is NOT_FOUND");
    }

    /**
     * Needed because the inherited toString would dereference the null AST this sentinel is built
     * with.
     */
    @Override
    public String toString() {
        return "NOT_FOUND";
    }
}
