/*
 * Matches nodes of type code 58 whose text equals the stored string; calling equals on the stored
 * string keeps a null node text from throwing.
 */
package com.telsaria.studio.backend.ast;

import javax.annotation.Nullable;

final class TextEqualsPredicate implements NodePredicate {
    final String text;

    TextEqualsPredicate(String text) {
        this.text = text;
    }

    public boolean matches(@Nullable AstNode input) {
        return input != null && input.getType() == 58 && text.equals(input.getText());
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matches(input);
    }
}
