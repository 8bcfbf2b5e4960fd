/*
 * Matches a type-50 node whose parent's first child has the task name and whose getNthParent(3)
 * node is headed by "task"; apply delegates to matches.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.NodePredicate;
import com.telsaria.studio.backend.ast.AstNode;

import javax.annotation.Nullable;

final class TaskCallWithThirdArgPredicate implements NodePredicate {

    final String taskName;

    TaskCallWithThirdArgPredicate(String taskName) {
        this.taskName = taskName;
    }

    /**
     * Runs the same tests as TaskCallOnNamePredicate, except that it reaches the "task" ancestor
     * through getNthParent(3) instead of three getParent calls.
     */
    public boolean matches(@Nullable AstNode node) {
        return node != null
                && node.getType() == 50
                && taskName.equals(node.getParent().getFirstChild().getText())
                && "task".equals(node.getNthParent(3).getFirstChild().getText());
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matches(input);
    }
}
