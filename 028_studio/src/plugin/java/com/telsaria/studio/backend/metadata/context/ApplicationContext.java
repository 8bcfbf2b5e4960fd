/*
 * Represents an application either by its web XML descriptor or by a desktop application class,
 * and each constructor sets exactly one of the two fields and leaves the other null.
 */
package com.telsaria.studio.backend.metadata.context;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ApplicationContext {

    @Nullable
    public final XmlFile webXml;
    @Nullable
    public final PsiClass desktopAppClass;

    public ApplicationContext(@NotNull XmlFile webXml) {
        this.webXml = webXml;
        desktopAppClass = null;
    }

    public ApplicationContext(@NotNull PsiClass desktopAppClass) {
        this.webXml = null;
        this.desktopAppClass = desktopAppClass;
    }

    /**
     * Returns the XML file itself in the web case, otherwise the file containing the desktop
     * class.
     */
    public @NotNull PsiFile getMainFile() {
        PsiFile file = webXml != null ? webXml :
                Objects.requireNonNull(desktopAppClass).getContainingFile();

        return file;
    }
}
