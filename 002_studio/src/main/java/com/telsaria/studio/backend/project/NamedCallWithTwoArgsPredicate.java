/*
 * Matches a type-87 node with the given name whose parent has type 27 and whose getNthParent(2)
 * has type 28; only these node types are tested, not a number of arguments, and apply delegates to
 * matches.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.NodePredicate;
import com.telsaria.studio.backend.ast.AstNode;

import javax.annotation.Nullable;

final class NamedCallWithTwoArgsPredicate implements NodePredicate {

    final String name;

    NamedCallWithTwoArgsPredicate(String name) {
        this.name = name;
    }

    public boolean matches(@Nullable AstNode node) {
        return node != null
                && node.getType() == 87
                && name.equals(node.getText())
                && node.getParent().getType() == 27
                && node.getNthParent(2).getType() == 28;
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matches(input);
    }
}
