/*
 * Matches nodes whose type code equals the stored type and whose text equals the stored string;
 * the type is checked first, and a null input never matches.
 */
package com.telsaria.studio.backend.ast;

import javax.annotation.Nullable;

final class TypeTextPredicate implements NodePredicate {
    final int type;
    final String text;

    TypeTextPredicate(int type, String text) {
        this.type = type;
        this.text = text;
    }

    public boolean matches(@Nullable AstNode input) {
        return input != null && input.getType() == type && text.equals(input.getText());
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matches(input);
    }
}
