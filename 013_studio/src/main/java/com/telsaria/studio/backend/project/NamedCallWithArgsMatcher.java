/*
 * Narrows the NamedCallMatcher test: the type-87 node named callName must also have a type-27
 * parent and, through getNthParent(2), a type-28 grandparent.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.NodePredicate;

import javax.annotation.Nullable;

final class NamedCallWithArgsMatcher implements NodePredicate {
    final String callName;

    NamedCallWithArgsMatcher(String callName) {
        this.callName = callName;
    }

    @Override
    public boolean apply(@Nullable AstNode node) {
        if (node == null) {
            return false;
        }

        return node.getType() == 87 && callName.equals(node.getText()) &&
                (node.getParent().getType() == 27) && node.getNthParent(2).getType() == 28;
    }
}
