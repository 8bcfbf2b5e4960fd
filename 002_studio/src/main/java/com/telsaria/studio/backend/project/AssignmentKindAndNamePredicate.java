/*
 * Matches a node of the configured type whose parent is an "=" node and whose parent's first child
 * has the configured name; apply delegates to matches.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.NodePredicate;
import com.telsaria.studio.backend.ast.AstNode;

import javax.annotation.Nullable;

final class AssignmentKindAndNamePredicate implements NodePredicate {

    /**
     * Node type the assigned value must have; with 88 it accepts exactly the nodes
     * AssignmentByNamePredicate accepts for the same name.
     */
    final int kind;
    final String name;

    AssignmentKindAndNamePredicate(int kind, String name) {
        this.kind = kind;
        this.name = name;
    }

    public boolean matches(@Nullable AstNode node) {
        return node != null
                && node.getType() == kind
                && "=".equals(node.getParent().getText())
                && name.equals(node.getParent().getFirstChild().getText());
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matches(input);
    }
}
