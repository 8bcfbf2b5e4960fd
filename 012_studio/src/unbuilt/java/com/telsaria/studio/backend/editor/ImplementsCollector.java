/*
 * AST visitor that gathers interface names from implements clauses into a set. Type-58 tokens are
 * added as their own text, and type-59 nodes are rendered whole by AstPrinter.
 */
package com.telsaria.studio.backend.editor;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstVisitor;
import com.telsaria.studio.backend.ast.TokenType;
import com.telsaria.studio.backend.ast.VisitOrder;
import com.telsaria.studio.backend.ast.util.AstPrinter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ImplementsCollector extends AstVisitor {

    Set<String> implementsNames = new HashSet<>();

    @Override
    public void visitImplementsClause(AstNode implementsClause, VisitOrder phase) {
        // The superclass visit runs first, and no phase is checked, so names are gathered on every
        // call; the set keeps each name only once.
        super.visitImplementsClause(implementsClause, phase);
        if (implementsClause.getChildren().size() == 0)
            return;

        List<AstNode> simpleInterfaceName = implementsClause.findChildren(TokenType.of(58));
        List<AstNode> qualifiedInterfaceNames = implementsClause.findChildren(TokenType.of(59));

        for (AstNode ast : simpleInterfaceName) {
            implementsNames.add(ast.getText());
        }

        for (AstNode ast : qualifiedInterfaceNames) {
            // A fresh buffer and printer for each node keep each printed name separate.
            StringBuilder sb = new StringBuilder();
            AstPrinter printer = new AstPrinter(sb);
            printer.print(ast);
            implementsNames.add(sb.toString());
        }
    }

    public Set<String> getImplementsNames() {
        return implementsNames;
    }
}
