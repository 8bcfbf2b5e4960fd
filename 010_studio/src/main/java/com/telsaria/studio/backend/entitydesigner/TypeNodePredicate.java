/*
 * Predicate over AST nodes that accepts a node only when its type code is 10 or 14.
 */
package com.telsaria.studio.backend.entitydesigner;

import com.telsaria.studio.backend.ast.AstNodePredicate;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ed.EntitySourceParser;

import javax.annotation.Nullable;

public class TypeNodePredicate implements AstNodePredicate {

    final EntitySourceParser parser;

    public TypeNodePredicate(EntitySourceParser parser) {
        this.parser = parser;
    }

    public boolean isTypeNodeKind(@Nullable AstNode node) {
        // A null node counts as no match instead of failing.
        if (node == null) {
            return false;
        }
        int i = node.getType();
        return i == 10 || i == 14;
    }

    /**
     * Delegates to isTypeNodeKind, so both entry points apply the same rule.
     */
    @Override
    public boolean apply(@Nullable AstNode input) {
        return isTypeNodeKind(input);
    }
}
