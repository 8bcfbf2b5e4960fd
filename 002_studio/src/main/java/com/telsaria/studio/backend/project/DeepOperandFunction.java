/*
 * Maps a node to the ancestor five getParent steps above it and returns null for null input; apply
 * delegates to extract so it works as a Guava Function.
 */
package com.telsaria.studio.backend.project;

import com.google.common.base.Function;
import com.telsaria.studio.backend.ast.AstNode;

import javax.annotation.Nullable;

final class DeepOperandFunction implements Function<AstNode, AstNode> {

    public AstNode extract(@Nullable AstNode input) {
        return input == null ? null : input.getParent().getParent().getParent().getParent().getParent();
    }

    @Override
    public AstNode apply(@Nullable AstNode input) {
        return extract(input);
    }
}
