package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.script.NodePredicate;
import com.telsaria.studio.backend.script.ScriptNode;

import javax.annotation.Nullable;

final class AppNameDeployPredicate implements NodePredicate {

    /**
     * Matches the "appName" node of type 87 under a type-124 parent, inside "deploy" at ancestor 4
     * and within the "webModule" block reached from ancestor 9.
     */
    public boolean matches(@Nullable ScriptNode node) {
        return node != null && node.getType() == 87
                && "appName".equals(node.getText())
                && node.getParent().getType() == 124
                && "deploy".equals(node.getAncestor(4).getFirstChild().getText())
                && "webModule".equals(
                        node.getAncestor(9).getFirstChild().getSibling()
                        .getFirstChild().getFirstChild().getText());
    }

    @Override
    public boolean apply(@Nullable Object input) {
        return matches((ScriptNode) input);
    }
}
