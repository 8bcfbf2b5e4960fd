/*
 * Wraps GroovyAstUtils.isDeclarationTarget as a NodePredicate built around one node, so that
 * GroovyAstUtils.findNodeByFilter can pass it to findChild.
 */
package com.telsaria.studio.backend.ast2;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.NodePredicate;

final class ImportNodeFilter implements NodePredicate {

    final AstNode node;

    ImportNodeFilter(AstNode node) {
        this.node = node;
    }

    public boolean matchesNode(AstNode type) {
        return GroovyAstUtils.isDeclarationTarget(node);
    }

    @Override
    public boolean apply(AstNode input) {
        return matchesNode(input);
    }
}
