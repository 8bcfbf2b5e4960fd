/*
 * Picks one of two editors: the Groovy editor for Language.GROOVY, and the other editor for every
 * other value, including null, since the test is a plain reference comparison.
 */
package com.telsaria.studio.backend.ast;

import com.telsaria.studio.backend.ast.groovy.GroovyTypeResolver;
import com.telsaria.studio.backend.ast2.ReservedWords;
import com.telsaria.studio.common.model.Language;

public class EditorSelector {


    private final ReservedWords javaEditor;
    private final GroovyTypeResolver groovyEditor;

    public EditorSelector(ReservedWords javaEditor, GroovyTypeResolver groovyEditor) {
        this.javaEditor = javaEditor;
        this.groovyEditor = groovyEditor;
    }

    public SourceEditor getEditor(Language language) {
        if (language == Language.GROOVY) return groovyEditor;
        return javaEditor;
    }

}
