/*
 * Registers the indexes tab for Java files that declare an entity mapped to a table, placing it
 * after the default editor. accept() lets IntelliJ offer the tab only when the project is out of
 * dumb mode and already parsed, and the file is writable Java. The file's first entity must also
 * have a table. createEditor() resolves the PSI file and its first entity, then builds an
 * IndexesEditor. It throws IllegalStateException when either is missing.
 */
package com.telsaria.studio.intellij.ui.entity.indexes;

import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.backend.util.EditorType;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class IndexesEditorProvider implements FileEditorProvider {
    @Override
    public boolean accept(@NotNull Project project, @NotNull VirtualFile file) {
        // The conditions short-circuit in order, so the dumb-mode and parsed-project checks run
        // before any PSI or metadata lookup on the file.
        return !DumbService.isDumb(project)
                && StudioProject.isCubaProjectParsed(project)
                && AppStudioUtils.b()
                && file.isWritable()
                && PsiManager.getInstance(project).findFile(file) instanceof PsiJavaFile
                && MetadataUtil.isContainEntity(project, file)
                && Objects.requireNonNull(MetadataUtil.getFirstEntity(project, file)).getTable() != null;
    }

    @NotNull
    @Override
    public FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile vfile) {
        PsiFile file = PsiManager.getInstance(project).findFile(vfile);
        if (file == null) {
            throw new IllegalStateException("Cannot find PsiFile: " + vfile.getCanonicalPath());
        }

        EntityPsi mainEntity = MetadataUtil.getFirstEntity(file);
        if (mainEntity == null) {
            throw new IllegalStateException(file.getName() + " does not contain an Entity");
        }

        StudioProject studioProject = StudioProject.getInstance(project);
        // The editor gets the project-wide StudioProject together with the file's first entity,
        // whose indexes it then reads and writes.
        return new IndexesEditor(project, studioProject, file, vfile, mainEntity);
    }

    @NotNull
    @Override
    public String getEditorTypeId() {
        return EditorType.ENTITY_INDEXES.getId();
    }

    @NotNull
    @Override
    public FileEditorPolicy getPolicy() {
        // The tab sits after the default text editor, which stays the first tab.
        return FileEditorPolicy.PLACE_AFTER_DEFAULT_EDITOR;
    }
}
