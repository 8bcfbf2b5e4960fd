/*
 * Walks a syntax tree and gathers the interface names from implements clauses. Plain names are
 * taken as node text, and nodes of token type 59 are printed back to source text.
 */
package com.telsaria.studio.backend.entitydesigner;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstTokenType;
import com.telsaria.studio.backend.ast.AstVisitor;
import com.telsaria.studio.backend.ast.Visitor.VisitType;
import com.telsaria.studio.backend.ast.printer.AstPrinter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ImplementsClauseCollector extends AstVisitor {

    Set<String> implementsNames = new HashSet<>();

    @Override
    public void visitImplementsClause(AstNode node, VisitType visitType) {
        super.visitImplementsClause(node, visitType);

        // A clause without children contributes nothing.
        if (node.getChildren().size() == 0) {
            return;
        }

        List<AstNode> identNodes = node.findChildren(AstTokenType.of(58));
        List<AstNode> typeArgsNodes = node.findChildren(AstTokenType.of(59));

        // Names are recorded on any visit type, unlike the extends collector; the set keeps each
        // repeated name only once.
        for (AstNode n : identNodes) {
            implementsNames.add(n.getText());
        }

        for (AstNode n : typeArgsNodes) {
            // Each type-argument node is printed with AstPrinter into a fresh buffer, and the
            // printed text is stored as one entry.
            StringBuilder sb = new StringBuilder();
            new AstPrinter(sb).print(n);
            implementsNames.add(sb.toString());
        }
    }

    public Set<String> getImplementsNames() {
        return implementsNames;
    }

}
