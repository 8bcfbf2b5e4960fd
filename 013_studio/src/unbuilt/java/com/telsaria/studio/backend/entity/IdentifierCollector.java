/*
 * An AST visitor that runs over every class-annotation node it visits. It gathers the text of
 * type-58 children and the full name text of type-59 children, built by NameTextBuilder, into one
 * set, so repeated names are kept only once.
 */
package com.telsaria.studio.backend.entity;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.Context;
import com.telsaria.studio.backend.ast.NodePredicates;
import com.telsaria.studio.backend.ast.NullVisitor;
import com.telsaria.studio.backend.ast2.NameTextBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class IdentifierCollector extends NullVisitor {

    Set<String> names = new HashSet<>();

    @Override
    public void visitClassAnnotations(AstNode node, Context context) {
        // The superclass visit runs first; a node without children adds nothing.
        super.visitClassAnnotations(node, context);
        List<AstNode> classAnnotations = node.getChildren();
        if (classAnnotations.size() == 0) {
            return;
        }
        List<AstNode> identifierTypes = node.findChildren(NodePredicates.ofType(58));
        List<AstNode> identifierBindings = node.findChildren(NodePredicates.ofType(59));

        for (AstNode type : identifierTypes) {
            names.add(type.getText());
        }

        for (AstNode binding : identifierBindings) {
            // A fresh builder for each binding keeps each name separate.
            StringBuilder text = new StringBuilder();
            new NameTextBuilder(text).appendNodeText(binding);
            names.add(text.toString());
        }
    }

    public Set<String> getNames() {
        return names;
    }
}
