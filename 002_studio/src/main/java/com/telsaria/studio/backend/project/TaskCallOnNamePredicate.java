/*
 * Matches a type-50 node whose parent's first child has the task name and whose ancestor three
 * getParent steps up is headed by "task"; apply delegates to matches.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.NodePredicate;
import com.telsaria.studio.backend.ast.AstNode;

import javax.annotation.Nullable;

final class TaskCallOnNamePredicate implements NodePredicate {

    /**
     * Task name, compared with equals against the text of the parent's first child.
     */
    final String taskName;

    TaskCallOnNamePredicate(String taskName) {
        this.taskName = taskName;
    }

    public boolean matches(@Nullable AstNode node) {
        return node != null
                && node.getType() == 50
                && taskName.equals(node.getParent().getFirstChild().getText())
                && "task".equals(node.getParent().getParent().getParent().getFirstChild().getText());
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matches(input);
    }
}
