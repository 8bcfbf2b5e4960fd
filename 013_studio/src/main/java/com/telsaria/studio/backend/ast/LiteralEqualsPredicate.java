/*
 * Matches nodes whose type code is 87 and whose text equals the stored string exactly; a null
 * input never matches.
 */
package com.telsaria.studio.backend.ast;

import javax.annotation.Nullable;

final class LiteralEqualsPredicate implements NodePredicate {
    final String text;

    LiteralEqualsPredicate(String text) {
        this.text = text;
    }

    public boolean matches(@Nullable AstNode input) {
        return input != null && input.getType() == 87 && text.equals(input.getText());
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matches(input);
    }
}
