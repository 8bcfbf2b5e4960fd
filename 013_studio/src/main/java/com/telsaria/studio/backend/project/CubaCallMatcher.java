/*
 * Matches a type-50 node whose parent's first child reads "cuba", the same shape
 * AllprojectsCallMatcher tests for "allprojects".
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.NodePredicate;

import javax.annotation.Nullable;

final class CubaCallMatcher implements NodePredicate {

    @Override
    public boolean apply(@Nullable AstNode node) {
        if (node == null) {
            return false;
        }

        return node.getType() == 50 &&
                "cuba".equals(node.getParent().getFirstChild().getText());
    }
}
