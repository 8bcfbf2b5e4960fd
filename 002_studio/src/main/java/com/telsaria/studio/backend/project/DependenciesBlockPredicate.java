package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.NodePredicate;
import com.telsaria.studio.backend.ast.AstNode;

import javax.annotation.Nullable;

final class DependenciesBlockPredicate implements NodePredicate {

    public boolean matches(@Nullable AstNode node) {
        // Matches any type-27 node with a direct child whose text is "dependencies". findChild
        // reports absence as AstNode.NOT_FOUND, not null.
        return node != null && node.getType() == 27
                && node.findChild(child -> "dependencies".equals(child.getText())) != AstNode.NOT_FOUND;
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matches(input);
    }
}
