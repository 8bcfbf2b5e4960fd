/*
 * Wraps a config XML file through a smart PSI pointer and records the file's path on disk when it
 * is built. The path alone decides equality and hashing, so two instances for the same path are
 * equal whatever their documents are. The module lookups and save all go through getDocument,
 * which resolves the pointer on each call. save applies pending PSI changes to the editor document
 * and then writes that document to disk.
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
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.xml.XmlFile;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class CubaConfigImpl implements CubaConfig {

    /**
     * A smart pointer can still find the file after the PSI is reparsed; getElement can return
     * null once the file is gone, which is why isValid checks for null.
     */
    protected SmartPsiElementPointer<XmlFile> document;
    protected Path realPath;

    public CubaConfigImpl(XmlFile xmlFile) {
        // The path is read once here; setDocument leaves realPath unchanged.
        this.realPath = Paths.get(xmlFile.getVirtualFile().getPath());
        this.document = SmartPointerManager.createPointer(xmlFile);
    }

    public XmlFile getDocument() {
        return document.getElement();
    }

    public void setDocument(@NotNull XmlFile document) {
        Preconditions.checkNotNullArgument(document);

        this.document = SmartPointerManager.createPointer(document);
    }

    public Path getRealPath() {
        return realPath;
    }

    public void setRealPath(Path realPath) {
        this.realPath = realPath;
    }

    public boolean isValid() {
        XmlFile file = getDocument();
        return file != null && file.isValid();
    }

    @Override
    public CubaModule getCubaModule() {
        // Requires the pointer to resolve, as isValid checks; a module outside Cuba's model gives
        // null.
        Module module = FileIndexFacade.getInstance(getDocument().getProject()).getModuleForFile(getDocument().getVirtualFile());
        return module != null ? CubaModule.fromModule(module) : null;
    }

    @Override
    public BaseModule getBaseModule() {
        StudioProject studioProject = StudioProject.getInstance(getDocument().getProject());
        VirtualFile virtualFile = getDocument().getVirtualFile();
        // Scans projects and their modules in order and returns the first base module whose search
        // scope accepts the file, or null when none does.
        for (BaseProject baseProject : studioProject.allBaseProjects()) {
            for (BaseModule baseModule : baseProject.getModules()) {
                if (baseModule.getSearchScope().accept(virtualFile))
                    return baseModule;
            }
        }
        return null;
    }

    public void save() {
        PsiDocumentManager instance = PsiDocumentManager.getInstance(getDocument().getProject());
        Document document = instance.getDocument(getDocument());
        if (document != null) {
            // Pending PSI operations must be applied and the document unblocked before saving, so
            // that the text written to disk includes the PSI edits.
            instance.doPostponedOperationsAndUnblockDocument(document);
            FileDocumentManager.getInstance().saveDocument(document);
        }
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
        // shows the module directory between "modules/" and "/src" when present
        String path = realPath.toString();
        int modulesPos = path.indexOf("modules");
        int srcPos = path.indexOf("src");
        // Example: "/p/modules/core/src/app.xml" has "modules" at 3 and "src" at 16; 3 + 8 = 11
        // skips "modules/", 11 < 15 holds, and substring(11, 15) gives "core", so the result is
        // "core - app.xml". Each index search finds the first match anywhere in the path.
        if (modulesPos >= 0 && modulesPos + 8 < srcPos - 1) {
            String moduleName = path.substring(modulesPos + 8, srcPos - 1);
            return moduleName + " - " + realPath.getFileName();
        }
        return path;
    }
}
