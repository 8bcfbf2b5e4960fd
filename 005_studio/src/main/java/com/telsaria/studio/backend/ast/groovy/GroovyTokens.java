/*
 * Groovy ANTLR token type constants, plus ROOT defined as zero.
 */
package com.telsaria.studio.backend.ast.groovy;

import org.codehaus.groovy.antlr.parser.GroovyTokenTypes;

public interface GroovyTokens extends GroovyTokenTypes {
    int ROOT = 0;
}
