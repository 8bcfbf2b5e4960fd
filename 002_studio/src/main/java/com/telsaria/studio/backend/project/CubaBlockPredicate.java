/*
 * Accepts a type-50 node whose parent's first child reads "cuba", the same shape
 * AllprojectsTaskPredicate tests for "allprojects"; apply delegates to matches.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.NodePredicate;
import com.telsaria.studio.backend.ast.AstNode;

import javax.annotation.Nullable;

final class CubaBlockPredicate implements NodePredicate {

    public boolean matches(@Nullable AstNode node) {
        return node != null
                && node.getType() == 50
                && "cuba".equals(node.getParent().getFirstChild().getText());
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matches(input);
    }
}
