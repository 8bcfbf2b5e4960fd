/*
 * Matches any type-87 node whose text equals the given name, with no check on where the node sits
 * in the tree; null input yields false.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.NodePredicate;

import javax.annotation.Nullable;

final class NamedCallMatcher implements NodePredicate {
    final String name;

    NamedCallMatcher(String name) {
        this.name = name;
    }

    @Override
    public boolean apply(@Nullable AstNode node) {
        if (node == null) {
            return false;
        }

        return node.getType() == 87 && name.equals(node.getText());
    }
}
