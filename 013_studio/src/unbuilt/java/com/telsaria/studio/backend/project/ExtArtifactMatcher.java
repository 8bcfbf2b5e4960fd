/*
 * Matches a type-87 node whose type-90 parent starts with an "ext" child and whose parent's next
 * sibling has text equal to name. The node's own text must be neither "ext" nor "artifactVersion".
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.NodePredicate;

import javax.annotation.Nullable;

class ExtArtifactMatcher implements NodePredicate {
    final ProjectConfigurator owner;
    final String name;

    ExtArtifactMatcher(ProjectConfigurator owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    @Override
    public boolean matches(@Nullable AstNode input) {
        if (input == null) {
            return false;
        }

        // Excluding "ext" keeps the leading ext identifier itself from matching.
        return input.getType() == 87 &&
                input.getParent().getType() == 90 &&
                !"ext".equals(input.getText()) && // ext.abc
                "ext".equals(input.getParent().getFirstChild().getText()) &&
                name.equals(input.getParent().getNextSibling().getText()) &&
                !"artifactVersion".equals(input.getText());
    }
}
