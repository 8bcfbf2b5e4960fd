// Stand-in for the Groovy plug-in's org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl (not
// in kotlin-compiler): a Groovy file on the core's PsiFileBase; its children come from its view
// provider's tree.
package org.jetbrains.plugins.groovy.lang.psi.impl;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.FileViewProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.groovy.GroovyLanguage;
import org.jetbrains.plugins.groovy.lang.psi.GroovyFile;

public class GroovyFileImpl extends PsiFileBase implements GroovyFile {

    public GroovyFileImpl(@NotNull FileViewProvider viewProvider) {
        super(viewProvider, GroovyLanguage.INSTANCE);
    }

    @NotNull
    @Override
    public FileType getFileType() {
        return getViewProvider().getFileType();
    }
}
