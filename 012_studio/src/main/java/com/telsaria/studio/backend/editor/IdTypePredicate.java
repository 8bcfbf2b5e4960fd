/*
 * Tests syntax-tree nodes by their type code, accepting codes 10 and 14 and rejecting everything
 * else, including null. apply only forwards to matchesIdTypeCode, so the class works wherever an
 * AstNodePredicate is expected.
 */
package com.telsaria.studio.backend.editor;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicate;
import com.telsaria.studio.backend.ed.EntitySourceParser;

import javax.annotation.Nullable;

class IdTypePredicate implements AstNodePredicate { // NOSONAR

    final EntitySourceParser owner;

    IdTypePredicate(EntitySourceParser owner) {
        this.owner = owner;
    }

    public boolean matchesIdTypeCode(@Nullable AstNode node) { // NOSONAR

        if (node == null) {
            return false;
        }

        int type = node.getType();

        // node type codes 10 and 14
        if (type == 10 || type == 14) {
            return true;
        }

        return false;
    }


    @Override
    public boolean apply(@Nullable AstNode input) { // NOSONAR
        return matchesIdTypeCode(input);
    }
}
