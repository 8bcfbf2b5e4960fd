/*
 * Matches a non-null AST node of type 50 whose parent's first child has the text "allprojects";
 * null input yields false.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.NodePredicate;

import javax.annotation.Nullable;

final class AllprojectsCallMatcher implements NodePredicate {

    @Override
    public boolean apply(@Nullable AstNode node) {
        if (node == null) {
            return false;
        }

        return node.getType() == 50 &&
                "allprojects".equals(node.getParent().getFirstChild().getText());
    }
}
