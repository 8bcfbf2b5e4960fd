// Stand-in for IntelliJ's com.intellij.lang.LanguageDocumentation (not in kotlin-compiler): the documentation providers by language, from the core's language extension point.
package com.intellij.lang;

import com.intellij.lang.documentation.DocumentationProvider;

public final class LanguageDocumentation extends LanguageExtension<DocumentationProvider> {
    public static final LanguageDocumentation INSTANCE = new LanguageDocumentation();

    private LanguageDocumentation() {
        super("com.intellij.lang.documentationProvider");
    }
}
