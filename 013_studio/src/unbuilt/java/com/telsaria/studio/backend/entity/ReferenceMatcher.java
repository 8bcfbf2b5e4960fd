/*
 * A node predicate that accepts a type-159 node only when three identifiers all match: the node's
 * own, its direct parent's, and that of the enclosing class node found by the parser. Null or
 * other-typed nodes give false. The three names must be non-null, since equals is called on them.
 */
package com.telsaria.studio.backend.entity;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.NodePredicate;
import com.telsaria.studio.backend.ast2.GroovyAstUtils;

import javax.annotation.Nullable;

class ReferenceMatcher implements NodePredicate {

    final String rootName, parentName, targetName;
    final EntitySourceParser parser;

    ReferenceMatcher(EntitySourceParser parser, String rootName, String parentName, String targetName) {
        this.parser = parser;
        this.rootName = rootName;
        this.parentName = parentName;
        this.targetName = targetName;
    }

    public boolean matches(@Nullable AstNode node) {
        if (node != null && node.getType() == 159) {
            AstNode root = parser.findEnclosingClassNode(node);
            AstNode parent = node.getParent();
            if (rootName.equals(GroovyAstUtils.childIdentifier(root)) &&
                (parentName.equals(GroovyAstUtils.childIdentifier(parent)) &&
                (targetName.equals(GroovyAstUtils.childIdentifier(node))))) {
                    return true;
            }
        }
        return false;
    }

    @Override
    public boolean apply(@Nullable AstNode output) {
        // apply only delegates to matches, so the predicate and the direct call always agree.
        return matches((AstNode) output);
    }
}
