/*
 * Matches a type-87 node with the constructor's name whose parent is headed by "ext", whose
 * grandparent has type 124, and which lies five getParent steps below a node headed by
 * "allprojects"; apply delegates to matches.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.NodePredicate;
import com.telsaria.studio.backend.ast.AstNode;

import javax.annotation.Nullable;

final class ExtAllprojectsPredicate implements NodePredicate {

    /**
     * Property name to look for inside the ext block, compared with equals against the node text.
     */
    final String name;

    ExtAllprojectsPredicate(String name) {
        this.name = name;
    }

    public boolean matches(@Nullable AstNode node) {
        return node != null
                && node.getType() == 87
                && name.equals(node.getText())
                && "ext".equals(node.getParent().getFirstChild().getText())
                && node.getParent().getParent().getType() == 124
                // check is it in 'allprojects' block?
                && "allprojects".equals(node.getParent().getParent().getParent().getParent().getParent()
                        .getFirstChild().getText());
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matches(input);
    }
}
