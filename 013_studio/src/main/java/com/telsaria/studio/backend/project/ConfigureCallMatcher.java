/*
 * Matches a type-87 node with text "configure" whose parent has type 27; the text test runs first,
 * and null input yields false.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.NodePredicate;

import javax.annotation.Nullable;

final class ConfigureCallMatcher implements NodePredicate {
    @Override
    public boolean apply(@Nullable AstNode value) {
        if (value == null) {
            return false;
        }

        return "configure".equals(value.getText()) && value.getType() == 87 && value.getParent().getType() == 27;
    }
}
