/*
 * Matches a type-87 node whose text equals name and whose third ancestor's first child reads
 * "configure", so a same-named identifier in any other shape is rejected; null input yields false.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.NodePredicate;

import javax.annotation.Nullable;

class ConfigureBlockMatcher implements NodePredicate {
    final ProjectConfigurator owner;
    final String name;

    ConfigureBlockMatcher(ProjectConfigurator owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    @Override
    public boolean matches(@Nullable AstNode input) {
        if (input == null) {
            return false;
        }

        return input.getType() == 87 &&
                input.getText().equals(name) &&
                input.getParent().getParent().getParent().getFirstChild().getText().equals("configure");
    }
}
