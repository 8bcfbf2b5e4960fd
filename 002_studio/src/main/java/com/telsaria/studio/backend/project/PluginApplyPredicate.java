/*
 * Matches a node with the text "plugin" whose ancestor three getParent steps up is headed by
 * "apply"; no node type is tested, and apply delegates to matches.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.NodePredicate;
import com.telsaria.studio.backend.ast.AstNode;

import javax.annotation.Nullable;

final class PluginApplyPredicate implements NodePredicate {

    public boolean matches(@Nullable AstNode node) {
        return node != null
                && "plugin".equals(node.getText())
                && "apply".equals(node.getParent().getParent().getParent().getFirstChild().getText());
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matches(input);
    }
}
