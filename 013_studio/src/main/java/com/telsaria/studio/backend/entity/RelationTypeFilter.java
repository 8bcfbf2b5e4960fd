/*
 * A node predicate that accepts an AST node only when its type code is 10 or 14. apply delegates
 * to isRelationType, and a null node is rejected rather than dereferenced.
 */
package com.telsaria.studio.backend.entity;

import com.telsaria.studio.backend.ed.EntitySourceParser;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.NodePredicate;

import javax.annotation.Nullable;

class RelationTypeFilter implements NodePredicate {

    final EntitySourceParser parser;

    RelationTypeFilter(EntitySourceParser parser) {
        this.parser = parser;
    }

    public boolean isRelationType(@Nullable AstNode node) {
        if (node == null) {
            return false;
        }
        int type = node.getType();
        return type == 10 || type == 14;
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return isRelationType(input);
    }
}
