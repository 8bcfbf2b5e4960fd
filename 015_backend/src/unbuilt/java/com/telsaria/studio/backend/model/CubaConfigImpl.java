/*
 * Wraps an XmlFile behind a smart PSI pointer, so the config keeps reaching the file after the IDE
 * rebuilds its PSI tree. The disk path and a package-qualified display name are fixed at
 * construction. The module, Cuba module and base module are looked up again from the current PSI
 * file on every call. Two configs are equal when their disk paths are equal. save writes pending
 * PSI edits through the text document to disk.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.model.base.BaseModule;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.util.Preconditions;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.FileIndexFacade;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaDirectoryService;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.xml.XmlFile;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class CubaConfigImpl implements CubaConfig {

    /**
     * IntelliJ smart pointers can return null from getElement once the file is gone, so
     * getDocument can yield null; isValid checks for that.
     */
    protected SmartPsiElementPointer<XmlFile> document;
    protected Path realPath;
    private final String printableName;

    /**
     * Builds printableName as the directory's package name, a dot and the file name, e.g.
     * "com.app" and "screens.xml" give "com.app.screens.xml". With no package it is just
     * "screens.xml".
     */
    public CubaConfigImpl(XmlFile xmlFile) {
        realPath = Paths.get(xmlFile.getVirtualFile().getPath());
        document = SmartPointerManager.createPointer(xmlFile);
        PsiPackage psiPackage = JavaDirectoryService.getInstance().getPackage(xmlFile.getContainingDirectory());
        printableName = ((psiPackage != null) ? psiPackage.getQualifiedName() + "." : "") + xmlFile.getName();
    }

    @Override
    public XmlFile getDocument() {
        return document.getElement();
    }

    /**
     * Repoints only the PSI pointer; realPath and printableName keep the values from construction,
     * so equality is unaffected.
     */
    public void setDocument(@NotNull XmlFile document) {
        Preconditions.checkNotNullArgument(document);
        this.document = SmartPointerManager.createPointer(document);
    }

    @Override
    public Path getRealPath() {
        return realPath;
    }

    public boolean isValid() {
        XmlFile file = getDocument();
        return file != null && file.isValid();
    }

    @Override
    public CubaModule getCubaModule() {
        Module module = getModule();
        return (module != null) ? CubaModule.fromModule(module) : null;
    }

    @Override
    public Module getModule() {
        VirtualFile vf = getDocument().getVirtualFile();
        return FileIndexFacade.getInstance(getDocument().getProject()).getModuleForFile(vf);
    }

    /**
     * Scans every base project's modules in iteration order and returns the first module whose
     * search scope accepts the file, or null when none does.
     */
    @Override
    public BaseModule getBaseModule() {
        StudioProject studioProject = StudioProject.getInstance(getDocument().getProject());
        VirtualFile vf = getDocument().getVirtualFile();
        for (BaseProject baseProject : studioProject.allBaseProjects()) {
            for (BaseModule baseModule : baseProject.getModules()) {
                if (baseModule.getSearchScope().accept(vf)) {
                    return baseModule;
                }
            }
        }
        return null;
    }

    public void save() {
        PsiDocumentManager mgr = PsiDocumentManager.getInstance(getDocument().getProject());
        Document doc = mgr.getDocument(getDocument());
        if (doc != null) {
            // Pending PSI-level edits must be applied and the document unblocked before saving.
            // Otherwise the file on disk would miss the latest PSI changes. When no document
            // exists nothing is written.
            mgr.doPostponedOperationsAndUnblockDocument(doc);
            FileDocumentManager.getInstance().saveDocument(doc);
        }
    }

    public String getPrintableName() {
        return printableName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CubaConfigImpl that = (CubaConfigImpl) o;
        return Objects.equals(realPath, that.realPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(realPath);
    }

    @Override
    public String toString() {
        // Adding 8 skips "modules" plus the following separator, and subtracting 1 stops before
        // the separator ahead of "src". For "/p/modules/web/src/a.xml" the slice is "web", giving
        // "web - a.xml". If "src" is missing, indexOfSrc is -2 and the whole path is returned.
        String fullPath = realPath.toString();
        int indexOfModules = fullPath.indexOf("modules") + 8;
        int indexOfSrc = fullPath.indexOf("src") - 1;
        if (fullPath.contains("modules") && indexOfModules < indexOfSrc) {

            String moduleName = fullPath.substring(indexOfModules, indexOfSrc);
            return moduleName + " - " + realPath.getFileName();
        } else {
            return fullPath;
        }
    }
}
