package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.script.NodePredicate;
import com.telsaria.studio.backend.script.ScriptNode;

import javax.annotation.Nullable;

final class ExtAllprojectsPredicate implements NodePredicate {

    final String name;

    ExtAllprojectsPredicate(String name) {
        this.name = name;
    }

    public boolean matches(@Nullable ScriptNode node) {
        // Matches name inside an "ext" call under a type-124 grandparent. The five-level climb
        // must then reach a node starting with "allprojects".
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
    public boolean apply(@Nullable Object input) {
        return matches((ScriptNode) input);
    }
}
