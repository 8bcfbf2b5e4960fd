/*
 * Matches a type-87 node with the given name, where the getNthParent(4) node is headed by the
 * given module and the getNthParent(7) node is headed by "cuba"; apply delegates to matches.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.NodePredicate;
import com.telsaria.studio.backend.ast.AstNode;

import javax.annotation.Nullable;

final class CubaModuleCallPredicate implements NodePredicate {

    final String name;
    /**
     * Text expected on the first child of getNthParent(4); for example, "webModule" limits matches
     * to calls inside a block headed by that text.
     */
    final String module;

    CubaModuleCallPredicate(String name, String module) {
        this.name = name;
        this.module = module;
    }

    public boolean matches(@Nullable AstNode node) {
        return node != null
                && node.getType() == 87
                && name.equals(node.getText())
                && module.equals(node.getNthParent(4).getFirstChild().getText())
                && "cuba".equals(node.getNthParent(7).getFirstChild().getText());
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matches(input);
    }
}
