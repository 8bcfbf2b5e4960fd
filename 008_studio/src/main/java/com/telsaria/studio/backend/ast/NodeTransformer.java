/*
 * Single-method contract that maps an AST node to a node, declared never to return null.
 */
package com.telsaria.studio.backend.ast;

import javax.annotation.Nonnull;

public interface NodeTransformer {
    @Nonnull
    AstNode transform(AstNode node);
}
