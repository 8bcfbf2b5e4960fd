/*
 * Matches a type-87 node whose parent has type 9 and whose next sibling's first child has text
 * equal to name; the name is compared on that sibling, not on the node itself.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.NodePredicate;

import javax.annotation.Nullable;

class ExtPropertyMatcher implements NodePredicate {
    final ProjectConfigurator owner;
    final String name;

    ExtPropertyMatcher(ProjectConfigurator owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    @Override
    public boolean matches(@Nullable AstNode input) {
        if (input == null) {
            return false;
        }

        return input.getType() == 87 &&
                input.getParent().getType() == 9 &&
                name.equals(input.getNextSibling().getFirstChild().getText());
    }
}
