/*
 * Walks a syntax tree and gathers the type names from extends clauses.
 */
package com.telsaria.studio.backend.entitydesigner;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstTokenType;
import com.telsaria.studio.backend.ast.AstVisitor;
import com.telsaria.studio.backend.ast.Visitor.VisitType;

import java.util.ArrayList;
import java.util.List;

class ExtendsClauseCollector extends AstVisitor {

    List<String> extendsNames = new ArrayList<>();

    @Override
    public void visitExtendsClause(AstNode node, VisitType visitType) {
        // Only the opening visit records names, so each clause is read once.
        if (visitType != VisitType.OPENING_VISIT) {
            return;
        }

        // Each child of token type 58 adds its text; the list keeps source order and repeats.
        List<AstNode> identNodes = node.findChildren(AstTokenType.of(58));
        for (AstNode identNode : identNodes) {

            extendsNames.add(identNode.getText());
        }
    }

    public List<String> getExtendsNames() {
        return extendsNames;
    }
}
