/*
 * Matches a type-87 node whose text equals name, whose fourth ancestor's first child reads
 * receiverName and whose seventh ancestor's first child reads "cuba"; null input yields false.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.NodePredicate;

import javax.annotation.Nullable;

final class NamedCubaPairMatcher implements NodePredicate {
    final String name;
    final String receiverName;

    NamedCubaPairMatcher(String name, String receiver) {
        this.name = name;
        this.receiverName = receiver;
    }

    @Override
    public boolean apply(@Nullable AstNode node) {
        if (node == null) {
            return false;
        }

        // Ancestors are fetched with getNthParent only after the cheaper type and text checks
        // pass.
        return node.getType() == 87 && name.equals(node.getText()) &&
                receiverName.equals(node.getNthParent(4).getFirstChild().getText()) &&
                "cuba".equals(node.getNthParent(7).getFirstChild().getText());
    }
}
