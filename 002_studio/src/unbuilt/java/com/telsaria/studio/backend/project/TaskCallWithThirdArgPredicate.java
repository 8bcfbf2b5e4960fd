package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.script.NodePredicate;
import com.telsaria.studio.backend.script.ScriptNode;

import javax.annotation.Nullable;

final class TaskCallWithThirdArgPredicate implements NodePredicate {

    final String taskName;

    TaskCallWithThirdArgPredicate(String taskName) {
        this.taskName = taskName;
    }

    public boolean matches(@Nullable ScriptNode node) {
        // Same test as TaskCallOnNamePredicate, except that the third ancestor is reached through
        // getAncestor(3).
        return node != null
                && node.getType() == 50
                && taskName.equals(node.getParent().getFirstChild().getText())
                && "task".equals(node.getAncestor(3).getFirstChild().getText());
    }

    @Override
    public boolean apply(@Nullable Object input) {
        return matches((ScriptNode) input);
    }
}
