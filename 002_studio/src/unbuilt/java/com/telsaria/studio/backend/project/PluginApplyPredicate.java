package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.script.NodePredicate;
import com.telsaria.studio.backend.script.ScriptNode;

import javax.annotation.Nullable;

final class PluginApplyPredicate implements NodePredicate {

    public boolean matches(@Nullable ScriptNode node) {
        // Matches a "plugin" node whose great-grandparent starts with "apply". The node type is
        // not checked.
        return node != null
                && "plugin".equals(node.getText())
                && "apply".equals(node.getParent().getParent().getParent().getFirstChild().getText());
    }

    @Override
    public boolean apply(@Nullable Object input) {
        return matches((ScriptNode) input);
    }
}
