/*
 * Contract for a step that takes an AstNode and returns a non-null AstNode.
 */
package com.telsaria.studio.backend.ast;

import javax.annotation.Nonnull;

public interface AstNodeProcessor {

    @Nonnull
    AstNode process(AstNode node);
}
