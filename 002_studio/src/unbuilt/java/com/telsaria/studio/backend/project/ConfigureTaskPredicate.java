package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.NodePredicate;
import com.telsaria.studio.backend.ast.AstNode;

import javax.annotation.Nullable;

class ConfigureTaskPredicate implements NodePredicate {

    final String name;

    final ProjectXmlReader builder;

    ConfigureTaskPredicate(ProjectXmlReader builder, String name) {
        this.builder = builder;
        this.name = name;
    }

    public boolean matches(@Nullable AstNode node) {
        // Matches a type-87 node named name whose great-grandparent starts with "configure". The
        // builder field takes no part in the test.
        return node != null
                && node.getType() == 87
                && node.getText().equals(name)
                && node.getParent().getParent().getParent().getFirstChild().getText().equals("configure");
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matches((AstNode) input);
    }
}
