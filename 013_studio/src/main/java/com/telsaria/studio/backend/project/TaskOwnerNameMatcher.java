/*
 * Matches a type-50 node whose parent's first child equals receiverName and whose third ancestor,
 * reached by three getParent calls, has a first child reading "task"; null input yields false.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.NodePredicate;

import javax.annotation.Nullable;

final class TaskOwnerNameMatcher implements NodePredicate {
    final String receiverName;

    TaskOwnerNameMatcher(String receiverName) {
        this.receiverName = receiverName;
    }

    @Override
    public boolean apply(@Nullable AstNode node) {
        if (node == null) {
            return false;
        }

        return node.getType() == 50 && receiverName.equals(node.getParent().getFirstChild().getText()) &&
                "task".equals(node.getParent().getParent().getParent().getFirstChild().getText());
    }
}
