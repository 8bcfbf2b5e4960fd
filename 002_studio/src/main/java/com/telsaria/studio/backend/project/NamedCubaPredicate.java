/*
 * Matches a type-50 node whose parent's first child carries the given name and whose
 * getNthParent(4) node is headed by "cuba", so only named blocks under such a node pass; apply
 * delegates to matches.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.NodePredicate;
import com.telsaria.studio.backend.ast.AstNode;

import javax.annotation.Nullable;

final class NamedCubaPredicate implements NodePredicate {

    final String name;

    NamedCubaPredicate(String name) {
        this.name = name;
    }

    public boolean matches(@Nullable AstNode node) {
        return node != null
                && node.getType() == 50
                && name.equals(node.getParent().getFirstChild().getText())
                && "cuba".equals(node.getNthParent(4).getFirstChild().getText());
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matches(input);
    }
}
