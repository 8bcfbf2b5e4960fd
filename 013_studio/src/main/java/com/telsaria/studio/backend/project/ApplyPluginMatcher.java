/*
 * Matches any node whose text is "plugin" and whose third ancestor's first child reads "apply",
 * with no check on node type; null input yields false.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.NodePredicate;

import javax.annotation.Nullable;

final class ApplyPluginMatcher implements NodePredicate {

    @Override
    public boolean apply(@Nullable AstNode value) {
        if (value == null) {
            return false;
        }

        // "apply plugin: 'xxx'"
        return "plugin".equals(value.getText()) &&
                "apply".equals(value.getParent().getParent().getParent().getFirstChild().getText());
    }
}
