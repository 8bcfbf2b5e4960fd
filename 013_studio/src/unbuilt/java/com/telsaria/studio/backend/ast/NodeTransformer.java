/*
 * Maps one AST node to another, with a result declared non-null.
 */
package com.telsaria.studio.backend.ast;

import javax.annotation.Nonnull;

public interface NodeTransformer {
    @Nonnull
    AstNode transform(AstNode node);
}
