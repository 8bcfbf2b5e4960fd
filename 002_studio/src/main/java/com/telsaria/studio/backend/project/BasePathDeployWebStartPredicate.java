/*
 * Finds the type-87 node with the text "basePath" under a type-124 parent, where the
 * getNthParent(4) node is headed by "deployWebStart" and a path from getNthParent(9) leads to
 * "desktopModule"; apply forwards to matches.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.NodePredicate;
import com.telsaria.studio.backend.ast.AstNode;

import javax.annotation.Nullable;

final class BasePathDeployWebStartPredicate implements NodePredicate {

    public boolean matches(@Nullable AstNode node) {
        // From getNthParent(9) the check takes the first child, then its next sibling, then two
        // first-child steps down, and compares that text to "desktopModule".
        return node != null && node.getType() == 87
                && "basePath".equals(node.getText())
                && node.getParent().getType() == 124
                && "deployWebStart".equals(node.getNthParent(4).getFirstChild().getText())
                && "desktopModule".equals(
                        node.getNthParent(9).getFirstChild().getNextSibling()
                        .getFirstChild().getFirstChild().getText());
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matches(input);
    }
}
