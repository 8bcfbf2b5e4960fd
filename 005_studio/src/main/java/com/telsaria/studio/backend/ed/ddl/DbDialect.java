/*
 * Contract for deciding whether a word is a reserved database keyword.
 */
package com.telsaria.studio.backend.ed.ddl;

public interface DbDialect {

    boolean isReservedKeyword(String string);
}
