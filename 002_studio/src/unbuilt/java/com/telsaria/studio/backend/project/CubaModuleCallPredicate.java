package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.script.NodePredicate;
import com.telsaria.studio.backend.script.ScriptNode;

import javax.annotation.Nullable;

final class CubaModuleCallPredicate implements NodePredicate {

    final String name;
    final String module;

    CubaModuleCallPredicate(String name, String module) {
        this.name = name;
        this.module = module;
    }

    public boolean matches(@Nullable ScriptNode node) {
        // Matches a type-87 node named name, with the module block at ancestor 4 and the "cuba"
        // block at ancestor 7. Both texts must match exactly.
        return node != null
                && node.getType() == 87
                && name.equals(node.getText())
                && module.equals(node.getAncestor(4).getFirstChild().getText())
                && "cuba".equals(node.getAncestor(7).getFirstChild().getText());
    }

    @Override
    public boolean apply(@Nullable Object input) {
        return matches((ScriptNode) input);
    }
}
