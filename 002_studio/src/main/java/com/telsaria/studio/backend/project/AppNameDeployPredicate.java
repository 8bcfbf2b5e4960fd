/*
 * Picks out the type-87 node with the text "appName" under a type-124 parent, where the
 * getNthParent(4) node is headed by "deploy" and a path from getNthParent(9) leads to "webModule";
 * apply forwards to matches.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.NodePredicate;
import com.telsaria.studio.backend.ast.AstNode;

import javax.annotation.Nullable;

final class AppNameDeployPredicate implements NodePredicate {

    public boolean matches(@Nullable AstNode node) {
        // The tests run in order and stop at the first false one, so the deep ancestor walks only
        // run for type-87 "appName" nodes.
        return node != null && node.getType() == 87
                && "appName".equals(node.getText())
                && node.getParent().getType() == 124
                && "deploy".equals(node.getNthParent(4).getFirstChild().getText())
                && "webModule".equals(
                        node.getNthParent(9).getFirstChild().getNextSibling()
                        .getFirstChild().getFirstChild().getText());
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matches(input);
    }
}
