/*
 * Picks the editor for a language: Groovy gets the Groovy editor and every other language gets the
 * Java one. Both instances come from the constructor and are shared across calls, not created per
 * call.
 */
package com.telsaria.studio.backend.ast;

import com.telsaria.studio.backend.ast.groovy.GroovyAstEditor;
import com.telsaria.studio.backend.ast.printer.JavaParser;
import com.telsaria.studio.common.model.Language;

public class AstEditorFactory {
    private final JavaParser javaEditor;
    private final GroovyAstEditor groovyEditor;

    public AstEditorFactory(JavaParser javaEditor, GroovyAstEditor groovyEditor) {
        this.javaEditor = javaEditor;
        this.groovyEditor = groovyEditor;
    }

    public AbstractSourceEditor getEditor(Language language) {
        if (language == Language.GROOVY) {
            return groovyEditor;
        } else {
            return javaEditor;
        }
    }
}
