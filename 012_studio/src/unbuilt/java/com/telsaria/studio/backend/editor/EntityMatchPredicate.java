/*
 * Matches a syntax-tree node of type code 159 by three texts at once. The node's own text must
 * equal value, its first child's text (found through the owner parser) must equal parentValue, and
 * its next sibling's text must equal childValue. Null nodes and other type codes never match.
 */
package com.telsaria.studio.backend.editor;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicate;
import com.telsaria.studio.backend.ast.util.AstNodeNames;

import javax.annotation.Nullable;

class EntityMatchPredicate implements AstNodePredicate { // NOSONAR

    final String parentValue;
    final String childValue;
    final String value;
    final EntitySourceParser owner;

    EntityMatchPredicate(EntitySourceParser owner, String parentValue, String childValue, String value) {
        this.owner = owner;
        this.parentValue = parentValue;
        this.childValue = childValue;
        this.value = value;
    }

    public boolean matches(@Nullable AstNode node) { // NOSONAR

        // 159 is the node type code matched here
        if (node != null && node.getType() == 159) {
            AstNode first = owner.findFirstChild(node);
            AstNode next = node.getNextSibling();
            if (parentValue.equals(AstNodeNames.getText(first)) &&
                    childValue.equals(AstNodeNames.getText(next)) &&
                    value.equals(AstNodeNames.getText(node))) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean apply(@Nullable Object input) { // NOSONAR
        return matches((AstNode) input);
    }
}
