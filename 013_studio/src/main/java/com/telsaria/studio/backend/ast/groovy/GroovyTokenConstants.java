/*
 * Extends the Groovy ANTLR token type constants with an EOF constant of 0.
 */
package com.telsaria.studio.backend.ast.groovy;

import org.codehaus.groovy.antlr.parser.GroovyTokenTypes;

public interface GroovyTokenConstants extends GroovyTokenTypes {
    int EOF = 0;
}
