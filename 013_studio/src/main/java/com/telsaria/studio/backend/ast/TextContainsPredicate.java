/*
 * Matches nodes of type code 139 whose text contains the stored string, so "ab" accepts "xaby"; a
 * null input never matches.
 */
package com.telsaria.studio.backend.ast;

import javax.annotation.Nullable;

final class TextContainsPredicate implements NodePredicate {
    final String text;

    TextContainsPredicate(String text) {
        this.text = text;
    }

    public boolean matches(@Nullable AstNode input) {
        return input != null && input.getType() == 139 && input.getText().contains(text);
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matches(input);
    }
}
