/*
 * Matches a type-88 node whose parent is an "=" node and whose parent's first child has the text
 * given at construction; apply delegates to matches.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.NodePredicate;
import com.telsaria.studio.backend.ast.AstNode;

import javax.annotation.Nullable;

final class AssignmentByNamePredicate implements NodePredicate {

    /**
     * Name expected on the left of the "=", compared case-sensitively with equals.
     */
    final String identifier;

    AssignmentByNamePredicate(String identifier) {
        this.identifier = identifier;
    }

    public boolean matches(@Nullable AstNode node) {
        return node != null
                && node.getType() == 88
                && "=".equals(node.getParent().getText())
                && identifier.equals(node.getParent().getFirstChild().getText());
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matches(input);
    }
}
