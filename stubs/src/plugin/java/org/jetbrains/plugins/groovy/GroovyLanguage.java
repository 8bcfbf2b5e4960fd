// Stand-in for the Groovy plug-in's org.jetbrains.plugins.groovy.GroovyLanguage (not in
// kotlin-compiler): the language that Groovy PSI and its element types belong to.
package org.jetbrains.plugins.groovy;

import com.intellij.lang.Language;

public class GroovyLanguage extends Language {

    public static final GroovyLanguage INSTANCE = new GroovyLanguage();

    private GroovyLanguage() {
        super("Groovy");
    }
}
