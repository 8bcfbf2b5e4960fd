/*
 * Matcher that accepts an AST node of type 159 only when three texts equal the expected strings:
 * the node's own text, the text of its getFirstChild, and the text of the node that the parser's
 * findFirstChild returns for it.
 */
package com.telsaria.studio.backend.entitydesigner;

import com.telsaria.studio.backend.ast.AstMatcher;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.util.AstTextExtractor;

import javax.annotation.Nullable;

class MatchingNodePredicate implements AstMatcher {

    final String parentName;

    final String childName;

    final String nodeText;

    final EntitySourceParser parser;

    MatchingNodePredicate(EntitySourceParser parser, String parentName, String childName, String nodeText) {
        this.parser = parser;
        this.parentName = parentName;
        this.childName = childName;
        this.nodeText = nodeText;
    }

    public boolean matches(@Nullable AstNode node) {
        // A null node or any other node type fails before any text is extracted.
        if (node == null || node.getType() != 159) {
            return false;
        }
        AstNode parent = parser.findFirstChild(node);
        AstNode child = node.getFirstChild();
        return parentName.equals(AstTextExtractor.extractText(parent)) &&
                childName.equals(AstTextExtractor.extractText(child)) &&
                nodeText.equals(AstTextExtractor.extractText(node));
    }

    @Override
    public boolean apply(@Nullable Object input) {
        // The cast throws ClassCastException for a non-null input that is not an AstNode.
        return matches((AstNode) input);
    }
}
