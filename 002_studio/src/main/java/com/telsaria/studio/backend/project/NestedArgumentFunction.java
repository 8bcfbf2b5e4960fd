/*
 * Maps a node to the ancestor four getParent steps up, one step short of DeepOperandFunction, and
 * returns null for null input; apply delegates to extract.
 */
package com.telsaria.studio.backend.project;

import com.google.common.base.Function;
import com.telsaria.studio.backend.ast.AstNode;

import javax.annotation.Nullable;

final class NestedArgumentFunction implements Function<AstNode, AstNode> {

    public AstNode extract(@Nullable AstNode input) {
        return input == null ? null : input.getParent().getParent().getParent().getParent();
    }

    @Override
    public AstNode apply(@Nullable AstNode input) {
        return extract(input);
    }
}
