package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.script.GroovyNodes;
import com.telsaria.studio.backend.script.NodePredicate;
import com.telsaria.studio.backend.script.ScriptNode;

import javax.annotation.Nullable;

final class DependenciesBlockPredicate implements NodePredicate {

    public boolean matches(@Nullable ScriptNode node) {
        // Matches any type-27 node with a direct child whose text is "dependencies". findChild
        // reports absence as ScriptNode.NONE, not null.
        return node != null && node.getType() == 27
                && node.findChild(GroovyNodes.withText("dependencies")) != ScriptNode.NONE;
    }

    @Override
    public boolean apply(@Nullable Object input) {
        return matches((ScriptNode) input);
    }
}
