/*
 * Accepts a type-87 node with the text "configure" whose parent has type 27; the text test runs
 * before the type tests, and apply delegates to matches.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.NodePredicate;
import com.telsaria.studio.backend.ast.AstNode;

import javax.annotation.Nullable;

final class ConfigureBlockPredicate implements NodePredicate {

    public boolean matches(@Nullable AstNode node) {
        return node != null
                && "configure".equals(node.getText())
                && node.getType() == 87
                && node.getParent().getType() == 27;
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matches(input);
    }
}
