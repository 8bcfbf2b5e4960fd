package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.NodePredicate;
import com.telsaria.studio.backend.ast.NodePredicates;

import javax.annotation.Nullable;

/**
 * Matches a type-27 node with some child holding the literal "dependencies". findChild signals no
 * match with AstNode.NOT_FOUND, not null.
 */
final class DependenciesBlockMatcher implements NodePredicate {
    @Override
    public boolean apply(@Nullable AstNode value) {
        if (value == null) {
            return false;
        }

        if (value.getType() != 27) {
            return false;
        }

        return value.findChild(NodePredicates.hasLiteral("dependencies")) != AstNode.NOT_FOUND;
    }
}
