/*
 * AST visitor that collects the text of the type-58 tokens in each extends clause it visits, in
 * visit order, into a list read through getExtendsNames.
 */
package com.telsaria.studio.backend.editor;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstVisitor;
import com.telsaria.studio.backend.ast.TokenType;
import com.telsaria.studio.backend.ast.VisitOrder;

import java.util.ArrayList;
import java.util.List;

class ExtendsCollector extends AstVisitor {

    List<String> extendsNames = new ArrayList<>();

    @Override
    public void visitExtendsClause(AstNode extendsClause, VisitOrder phase) {
        // Only the opening visit counts, so a clause also visited on closing is not added twice;
        // the same name in separate clauses is still kept twice.
        if (phase != VisitOrder.OPENING_VISIT)
            return;
        for (AstNode source_ : extendsClause.findChildren(TokenType.of(58))) {
            extendsNames.add(source_.getText());
        }
    }

    public List<String> getExtendsNames() {
        return extendsNames;
    }

}
