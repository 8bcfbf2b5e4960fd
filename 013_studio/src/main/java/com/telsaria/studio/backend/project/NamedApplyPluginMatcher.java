/*
 * Matches the node holding a given plugin name in an apply-plugin statement: its text must equal
 * pluginName, its grandparent's first child must read "plugin" and its fourth ancestor's first
 * child must read "apply".
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.NodePredicate;

import javax.annotation.Nullable;

final class NamedApplyPluginMatcher implements NodePredicate {
    final String pluginName;

    NamedApplyPluginMatcher(String pluginName) {
        this.pluginName = pluginName;
    }

    @Override
    public boolean apply(@Nullable AstNode value) {
        if (value == null) {
            return false;
        }

        // "apply plugin: 'xxx'"
        return value.getText().equals(pluginName) &&
                "plugin".equals(value.getParent().getParent().getFirstChild().getText()) &&
                "apply".equals(value.getParent().getParent().getParent().getParent().getFirstChild().getText());
    }
}
