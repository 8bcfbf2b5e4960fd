/*
 * Accepts any type-87 node whose text equals the name given at construction, with no check of
 * where it sits in the tree; apply delegates to matches.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.NodePredicate;
import com.telsaria.studio.backend.ast.AstNode;

import javax.annotation.Nullable;

final class NamedCallPredicate implements NodePredicate {

    final String name;

    NamedCallPredicate(String name) {
        this.name = name;
    }

    public boolean matches(@Nullable AstNode node) {
        return node != null
                && node.getType() == 87
                && name.equals(node.getText());
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matches(input);
    }
}
