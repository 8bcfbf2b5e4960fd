package com.telsaria.studio.backend.entitydesigner;

import com.telsaria.studio.backend.ast.AstMatcher;
import com.telsaria.studio.backend.ast.AstNode;

import javax.annotation.Nullable;

/**
 * Accepts nodes of type 10 or 14. Null input never matches.
 */
class TypeNodePredicate implements AstMatcher {

    final EntitySourceParser parser;

    TypeNodePredicate(EntitySourceParser parser) {
        this.parser = parser;
    }

    public boolean isTypeNodeKind(@Nullable AstNode node) {
        if (node == null) {
            return false;
        }
        int i = node.getType();
        return i == 10 || i == 14;
    }

    /**
     * Input that is not an AstNode causes a ClassCastException.
     */
    @Override
    public boolean apply(@Nullable Object input) {
        return isTypeNodeKind((AstNode) input);
    }
}
