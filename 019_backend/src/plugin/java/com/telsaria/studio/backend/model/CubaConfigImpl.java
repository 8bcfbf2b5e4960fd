/*
 * Wraps an XML config file from the IDE's PSI tree. The file is held through a smart pointer, so
 * it can be found again after PSI changes. Its file-system path is captured once, at construction.
 * Equality and hashing use that path alone. The module lookups and save call getDocument each
 * time, so they need the pointer to still resolve; isValid reports whether it does.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.model.base.BaseModule;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.common.Preconditions;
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

    private final String printableName;
    protected SmartPsiElementPointer<XmlFile> document;
    /**
     * Set once in the constructor and never updated by setDocument, so equality and toString stay
     * tied to the original file's path.
     */
    protected Path realPath;


    public CubaConfigImpl(XmlFile file) {
        realPath = Paths.get(file.getVirtualFile().getPath());
        document = SmartPointerManager.createPointer(file);
        PsiPackage pp = JavaDirectoryService.getInstance().getPackage(file.getContainingDirectory());
        // For a file screens.xml in a directory mapped to package com.example, this gives
        // com.example.screens.xml; with no package it is just the file name.
        printableName = (pp != null ? pp.getQualifiedName() + "." : "") + file.getName();
    }

    @Override
    public XmlFile getDocument() {
        // Yields null once the pointed-to file can no longer be resolved.
        return document.getElement();
    }

    public void setDocument(@NotNull XmlFile document) {
        Preconditions.checkNotNullArgument(document);

        // Only the pointer changes; realPath and printableName keep the values taken from the
        // first file.
        this.document = SmartPointerManager.createPointer(document);
    }

    @Override
    public Path getRealPath() {
        return realPath;
    }

    public boolean isValid() {
        XmlFile file = getDocument();
        // The null check comes first because the pointer may no longer resolve.
        return file != null && file.isValid();
    }

    @Override
    public CubaModule getCubaModule() {
        Module module = getModule();
        return module != null ? CubaModule.fromModule(module) : null;
    }

    @Override
    public Module getModule() {
        // The project's file index picks the module that owns the file's virtual file;
        // getCubaModule passes a null result straight through.
        return FileIndexFacade.getInstance(getDocument().getProject()).getModuleForFile(getDocument().getVirtualFile());
    }

    @Override
    public BaseModule getBaseModule() {
        StudioProject studioProject = StudioProject.getInstance(getDocument().getProject());
        VirtualFile virtualFile = getDocument().getVirtualFile();
        // The first module whose search scope accepts the file wins, in project and module
        // iteration order; null if none does.
        for (BaseProject baseProject : studioProject.allBaseProjects()) {
            for (BaseModule module : baseProject.getModules()) {
                if (module.getSearchScope().accept(virtualFile)) {
                    return module;
                }
            }
        }
        return null;
    }

    public void save() {
        PsiDocumentManager documentManager = PsiDocumentManager.getInstance(getDocument().getProject());
        Document document = documentManager.getDocument(getDocument());
        // Without a backing document nothing is written. Otherwise postponed PSI operations are
        // applied and the document unblocked before the save.
        if (document != null) {
            documentManager.doPostponedOperationsAndUnblockDocument(document);
            FileDocumentManager.getInstance().saveDocument(document);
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
        String path = realPath.toString();
        // Adding 8 skips "modules" plus one separator. For /p/modules/core/src/x.xml, start is 11
        // and end is 15, giving "core - x.xml". If the first "src" comes before "modules", the
        // full path is returned.
        int moduleStartPos = path.indexOf("modules") + 8;
        int moduleEndPos = path.indexOf("src") - 1;
        if (path.contains("modules") && moduleStartPos < moduleEndPos)
            return path.substring(moduleStartPos, moduleEndPos) + " - " + realPath.getFileName();
        return path;
    }

}
