/*
 * Matches a type-87 node whose text equals taskName and whose third ancestor's first child reads
 * "task", so identifiers with the same text elsewhere in the tree are rejected.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.NodePredicate;

import javax.annotation.Nullable;

final class NamedTaskConfigureMatcher implements NodePredicate {
    final String taskName;

    NamedTaskConfigureMatcher(String taskName) {
        this.taskName = taskName;
    }

    @Override
    public boolean apply(@Nullable AstNode node) {
        if (node == null) {
            return false;
        }

        // The text comparison runs before the type check.
        return taskName.equals(node.getText()) && node.getType() == 87 &&
                "task".equals(node.getParent().getParent().getParent().getFirstChild().getText());
    }
}
