/*
 * Generalises AssignmentByNameMatcher by taking the required node type as a constructor argument:
 * it matches a node of that type whose parent's text is "=" and whose parent's first child reads
 * propertyName.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.NodePredicate;

import javax.annotation.Nullable;

final class TypedAssignmentMatcher implements NodePredicate {
    final int type;
    final String propertyName;

    TypedAssignmentMatcher(int type, String propertyName) {
        this.type = type;
        this.propertyName = propertyName;
    }

    @Override
    public boolean apply(@Nullable AstNode node) {
        if (node == null) {
            return false;
        }

        return node.getType() == this.type && "=".equals(node.getParent().getText()) && propertyName.equals(node.getParent().getFirstChild().getText());
    }
}
