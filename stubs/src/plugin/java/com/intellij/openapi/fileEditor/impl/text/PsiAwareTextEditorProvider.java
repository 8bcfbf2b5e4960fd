// Stand-in for IntelliJ's com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorProvider (not in kotlin-compiler): the text editor provider, as the IDE's default one is aware of PSI.
package com.intellij.openapi.fileEditor.impl.text;

public class PsiAwareTextEditorProvider extends TextEditorProvider {
    private static final PsiAwareTextEditorProvider INSTANCE = new PsiAwareTextEditorProvider();

    public static PsiAwareTextEditorProvider getInstance() {
        return INSTANCE;
    }
}
