/*
 * Matches nodes of type code 88 whose text contains the stored string; an empty stored string
 * matches every such node, and a null input never matches.
 */
package com.telsaria.studio.backend.ast;

import javax.annotation.Nullable;

final class NameContainsPredicate implements NodePredicate {
    final String text;

    NameContainsPredicate(String text) {
        this.text = text;
    }

    public boolean matches(@Nullable AstNode input) {
        return input != null && input.getType() == 88 && input.getText().contains(text);
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matches(input);
    }
}
