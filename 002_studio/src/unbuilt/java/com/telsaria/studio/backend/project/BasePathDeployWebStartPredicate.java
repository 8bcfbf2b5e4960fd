package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.script.NodePredicate;
import com.telsaria.studio.backend.script.ScriptNode;

import javax.annotation.Nullable;

final class BasePathDeployWebStartPredicate implements NodePredicate {

    public boolean matches(@Nullable ScriptNode node) {
        // Same shape as AppNameDeployPredicate, but for "basePath" inside "deployWebStart", within
        // the "desktopModule" block reached from ancestor 9.
        return node != null && node.getType() == 87
                && "basePath".equals(node.getText())
                && node.getParent().getType() == 124
                && "deployWebStart".equals(node.getAncestor(4).getFirstChild().getText())
                && "desktopModule".equals(
                        node.getAncestor(9).getFirstChild().getSibling()
                        .getFirstChild().getFirstChild().getText());
    }

    @Override
    public boolean apply(@Nullable Object input) {
        return matches((ScriptNode) input);
    }
}
