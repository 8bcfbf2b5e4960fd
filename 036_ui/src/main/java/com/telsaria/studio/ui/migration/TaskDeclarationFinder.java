package com.telsaria.studio.ui.migration;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicate;

import javax.annotation.Nullable;

/**
 * Matches the declaration "task NAME(...) {...}" of build.gradle: the command call (27) whose first
 * child is "task" and whose argument (33) is the call named NAME.
 */
class TaskDeclarationFinder implements AstNodePredicate {

    private final String taskName;

    TaskDeclarationFinder(String taskName) {
        this.taskName = taskName;
    }

    @Override
    public boolean apply(@Nullable AstNode node) {
        return node != null
                && node.getType() == 27
                && "task".equals(node.getFirstChild().getText())
                && taskName.equals(node.getFirstChild().getNextSibling().getFirstChild().getFirstChild().getText());
    }
}
