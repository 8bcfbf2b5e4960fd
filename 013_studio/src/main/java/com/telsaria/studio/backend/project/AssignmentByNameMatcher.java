/*
 * Matches a type-88 child of an "=" node whose first child's text equals propertyName; null input
 * yields false.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.NodePredicate;

import javax.annotation.Nullable;

final class AssignmentByNameMatcher implements NodePredicate {
    final String propertyName;

    AssignmentByNameMatcher(String propertyName) {
        this.propertyName = propertyName;
    }

    @Override
    public boolean apply(@Nullable AstNode node) {
        if (node == null) {
            return false;
        }

        // The checks stop at the first failure, so the parent is inspected only for type-88 nodes.
        return node.getType() == 88 && "=".equals(node.getParent().getText()) && propertyName.equals(node.getParent().getFirstChild().getText());
    }
}
