/*
 * Maps a source language to one of two injected editors: the Groovy editor for
 * SourceLanguage.GROOVY and the Java editor for every other value, null included.
 */
package com.telsaria.studio.backend.ast;

import com.telsaria.studio.backend.ast.groovy.GroovyEditor;
import com.telsaria.studio.backend.javaparse.JavaSourceEditor;
import com.telsaria.studio.common.model.SourceLanguage;

public class EditorSelector {

    private final JavaSourceEditor javaEditor;

    private final GroovyEditor groovyEditor;

    public EditorSelector(JavaSourceEditor javaEditor, GroovyEditor groovyEditor) {
        this.javaEditor = javaEditor;
        this.groovyEditor = groovyEditor;
    }

    public AbstractSourceEditor select(SourceLanguage language) {

        if(language == SourceLanguage.GROOVY) {
            return groovyEditor;
        }

        return javaEditor;
    }
}
