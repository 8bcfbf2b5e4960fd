/*
 * Matches a node whose text equals the plugin name, whose grandparent is headed by "plugin", and
 * whose ancestor four getParent steps up is headed by "apply"; no node type is checked, and apply
 * delegates to matches.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.NodePredicate;
import com.telsaria.studio.backend.ast.AstNode;

import javax.annotation.Nullable;

final class PluginApplyByNamePredicate implements NodePredicate {

    final String pluginName;

    PluginApplyByNamePredicate(String pluginName) {
        this.pluginName = pluginName;
    }

    public boolean matches(@Nullable AstNode node) {
        return node != null
                && node.getText().equals(pluginName)
                && "plugin".equals(node.getParent().getParent().getFirstChild().getText())
                && "apply".equals(node.getParent().getParent().getParent().getParent().getFirstChild().getText());
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matches(input);
    }
}
