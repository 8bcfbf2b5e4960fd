/*
 * Holds the entry point of one application: either a web XML descriptor or a desktop application
 * class. Each constructor sets exactly one of them, and getMainFile returns that XML file or the
 * class's containing file.
 */
package com.telsaria.studio.backend.metadata.context;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;

public class ApplicationContext {
    public final XmlFile webXml;
    public final PsiClass desktopAppClass;

    public ApplicationContext(XmlFile file) {
        this.webXml = file;
        desktopAppClass = null;
    }

    public ApplicationContext(PsiClass psiClass) {
        this.webXml = null;
        desktopAppClass = psiClass;
    }

    public PsiFile getMainFile() {
        return webXml != null ? webXml : desktopAppClass.getContainingFile();
    }
}
