/*
 * An AST visitor that records the text of each parent-class node's type-58 children, on the
 * opening visit only, in encounter order. Duplicates are kept because a list is used.
 */
package com.telsaria.studio.backend.entity;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.Context;
import com.telsaria.studio.backend.ast.NodePredicates;
import com.telsaria.studio.backend.ast.NullVisitor;

import java.util.ArrayList;
import java.util.List;

class NameCollector extends NullVisitor {

    List<String> names = new ArrayList<>();

    @Override
    public void visitParentClass(AstNode node, Context context) {
        if (context != Context.OPENING_VISIT) {
            return;
        }
        for (AstNode leaf : node.findChildren(NodePredicates.ofType(58))) {
            names.add(leaf.getText());
        }
    }

    public List<String> getNames() {
        return names;
    }
}
