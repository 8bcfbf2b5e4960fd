/*
 * Matches a type-50 node whose parent's first child reads receiver and whose third ancestor's
 * first child reads "task"; TaskOwnerNameMatcher makes the same test by calling getParent three
 * times.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.NodePredicate;

import javax.annotation.Nullable;

final class TaskNameArgMatcher implements NodePredicate {
    final String receiver;

    TaskNameArgMatcher(String receiver) {
        this.receiver = receiver;
    }

    @Override
    public boolean apply(@Nullable AstNode node) {
        if (node == null) {
            return false;
        }

        return node.getType() == 50 && receiver.equals(node.getParent().getFirstChild().getText()) &&
                "task".equals(node.getNthParent(3).getFirstChild().getText());
    }
}
