/*
 * Matcher that accepts a type-87 parse node under a type-90 parent that follows an "ext" sibling
 * and precedes a sibling whose text equals the task name, excluding nodes whose own text is "ext"
 * or "artifactVersion"; null is rejected.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.ast.AstMatcher;
import com.telsaria.studio.backend.ast.AstNode;

import javax.annotation.Nullable;

class ExtArtifactMatcher implements AstMatcher {
    final String taskName;
    final ProjectLoader owner;

    ExtArtifactMatcher(ProjectLoader owner, String taskName) {
        this.owner = owner;
        this.taskName = taskName;
    }

    public boolean isArtifactVersionEntry(@Nullable AstNode node) {
        return node != null && (node.getType() == 87
                    && node.getParent().getType() == 90
                    && !"ext".equals(node.getText())
                    && "ext".equals(node.getParent().getPreviousSibling().getText())
                    && taskName.equals(node.getParent().getNextSibling().getText())
                    && !"artifactVersion".equals(node.getText()));
    }

    @Override
    public boolean apply(@Nullable Object object) {
        // Casts without checking, so any object that is not a node throws ClassCastException.
        return isArtifactVersionEntry((AstNode) object);
    }
}
