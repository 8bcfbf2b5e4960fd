/*
 * Matches a type-50 node whose parent's first child reads receiver and whose fourth ancestor's
 * first child reads "cuba"; null input yields false.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.NodePredicate;

import javax.annotation.Nullable;

final class ReceiverCubaMatcher implements NodePredicate {
    final String receiver;

    ReceiverCubaMatcher(String receiver) {
        this.receiver = receiver;
    }

    @Override
    public boolean apply(@Nullable AstNode node) {
        if (node == null) {
            return false;
        }

        return node.getType() == 50 && receiver.equals(node.getParent().getFirstChild().getText()) &&
                "cuba".equals(node.getNthParent(4).getFirstChild().getText());
    }
}
