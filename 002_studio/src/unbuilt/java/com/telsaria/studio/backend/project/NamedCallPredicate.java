package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.script.NodePredicate;
import com.telsaria.studio.backend.script.ScriptNode;

import javax.annotation.Nullable;

final class NamedCallPredicate implements NodePredicate {

    final String name;

    NamedCallPredicate(String name) {
        this.name = name;
    }

    public boolean matches(@Nullable ScriptNode node) {
        // Only type and text are checked, so every type-87 node with this name matches wherever it
        // sits.
        return node != null
                && node.getType() == 87
                && name.equals(node.getText());
    }

    @Override
    public boolean apply(@Nullable Object input) {
        return matches((ScriptNode) input);
    }
}
