/*
 * Matches nodes of type code 88 whose text begins with the stored string, so "get" accepts
 * "getName" but not "target"; a null input never matches.
 */
package com.telsaria.studio.backend.ast;

import javax.annotation.Nullable;

final class NameStartsWithPredicate implements NodePredicate {
    final String text;

    NameStartsWithPredicate(String text) {
        this.text = text;
    }

    public boolean matches(@Nullable AstNode input) {
        return input != null && input.getType() == 88 && input.getText().startsWith(text);
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matches(input);
    }
}
