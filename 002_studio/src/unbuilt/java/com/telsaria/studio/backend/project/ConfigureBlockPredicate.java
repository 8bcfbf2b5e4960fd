package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.script.NodePredicate;
import com.telsaria.studio.backend.script.ScriptNode;

import javax.annotation.Nullable;

final class ConfigureBlockPredicate implements NodePredicate {

    public boolean matches(@Nullable ScriptNode node) {
        // Matches a "configure" node of type 87 whose parent is type 27. The node's position
        // higher up is not checked.
        return node != null
                && "configure".equals(node.getText())
                && node.getType() == 87
                && node.getParent().getType() == 27;
    }

    @Override
    public boolean apply(@Nullable Object input) {
        return matches((ScriptNode) input);
    }
}
