/*
 * Matches a node whose text equals the given name, tested before its type 87, and whose ancestor
 * three getParent steps up is headed by "task"; apply delegates to matches.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.NodePredicate;
import com.telsaria.studio.backend.ast.AstNode;

import javax.annotation.Nullable;

final class TaskNamedPredicate implements NodePredicate {

    final String name;

    TaskNamedPredicate(String name) {
        this.name = name;
    }

    public boolean matches(@Nullable AstNode node) {
        return node != null
                && name.equals(node.getText())
                && node.getType() == 87
                && "task".equals(node.getParent().getParent().getParent().getFirstChild().getText());
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matches(input);
    }
}
