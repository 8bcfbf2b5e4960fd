/*
 * Maps a node to its fourth ancestor, one level less than ApplyTargetFunction, and returns null
 * for null input.
 */
package com.telsaria.studio.backend.project;

import com.google.common.base.Function;
import com.telsaria.studio.backend.ast.AstNode;

import javax.annotation.Nullable;

final class PluginApplyTargetFunction implements Function<AstNode, AstNode> {

    @Override
    public AstNode apply(@Nullable AstNode input) {
        if (input == null) {
            return null;
        }

        return input.getParent().getParent().getParent().getParent();
    }
}
