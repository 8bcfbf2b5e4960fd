/*
 * Dialect backed by a given keyword set; each word is uppercased before lookup, so only uppercase
 * set entries can ever match.
 */
package com.telsaria.studio.backend.ed.ddl;

import java.util.Objects;
import java.util.Set;

public class CustomDbDialect implements DbDialect {

    private Set<String> reservedKeywords;

    public CustomDbDialect(Set<String> reservedKeywords) {
        this.reservedKeywords = reservedKeywords;
    }

    @Override
    public boolean isReservedKeyword(String string) {
        // A null word throws NullPointerException here rather than being treated as not reserved.
        Objects.requireNonNull(string);
        return reservedKeywords.contains(string.toUpperCase());
    }
}
