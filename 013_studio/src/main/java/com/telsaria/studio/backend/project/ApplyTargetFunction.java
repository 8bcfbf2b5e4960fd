/*
 * Maps an AST node to its ancestor five levels up, returning null for null input instead of
 * walking the tree.
 */
package com.telsaria.studio.backend.project;

import com.google.common.base.Function;
import com.telsaria.studio.backend.ast.AstNode;

import javax.annotation.Nullable;

final class ApplyTargetFunction implements Function<AstNode, AstNode> {

    @Override
    public AstNode apply(@Nullable AstNode applyPlugin) {
        if (applyPlugin == null) {
            return null;
        }

        return applyPlugin.getParent().getParent().getParent().getParent().getParent();
    }
}
