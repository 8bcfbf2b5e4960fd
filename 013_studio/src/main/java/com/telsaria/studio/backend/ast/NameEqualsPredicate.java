/*
 * Matches nodes of type code 88 whose text equals the stored string exactly and case-sensitively;
 * a null input never matches.
 */
package com.telsaria.studio.backend.ast;

import javax.annotation.Nullable;

final class NameEqualsPredicate implements NodePredicate {
    final String text;

    NameEqualsPredicate(String text) {
        this.text = text;
    }

    public boolean matches(@Nullable AstNode input) {
        return input != null && input.getType() == 88 && input.getText().equals(text);
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matches(input);
    }
}
