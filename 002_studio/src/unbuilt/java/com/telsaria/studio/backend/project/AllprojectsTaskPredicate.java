package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.script.NodePredicate;
import com.telsaria.studio.backend.script.ScriptNode;

import javax.annotation.Nullable;

final class AllprojectsTaskPredicate implements NodePredicate {

    public boolean matches(@Nullable ScriptNode node) {
        // Matches any type-50 node whose parent starts with "allprojects". No task name is
        // checked.
        return node != null && node.getType() == 50
                && "allprojects".equals(node.getParent().getFirstChild().getText());
    }

    @Override
    public boolean apply(@Nullable Object input) {
        return matches((ScriptNode) input);
    }
}
