/*
 * Chooses the parser for a source type: GROOVY gets the Groovy parser, and every other value, null
 * included, gets the Java parser; the same two instances come back on every call.
 */
package com.telsaria.studio.backend.ast;

import com.telsaria.studio.backend.ast.groovy.GroovyParser;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.common.model.SourceType;

public class SourceParserFactory {

    private final JavaParser javaParser;
    private final GroovyParser groovyParser;

    public SourceParserFactory(JavaParser javaParser, GroovyParser groovyParser) {
        this.javaParser = javaParser;
        this.groovyParser = groovyParser;
    }

    public SourceParser getSourceParser(SourceType sourceType) {
        if (sourceType == SourceType.GROOVY) {
            return groovyParser;
        }

        return javaParser;
    }
}
