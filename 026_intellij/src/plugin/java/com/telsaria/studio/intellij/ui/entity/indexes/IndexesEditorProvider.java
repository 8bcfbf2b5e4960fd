/*
 * Offers an extra indexes editor tab, placed after the default editor, for files that hold an
 * entity. accept allows it only outside dumb mode, once the project is parsed, when
 * AppStudioUtils.b() is true, and for project files whose first entity has an EntityWriter and a
 * table and is stored in an RdbmsStore whose DDL generation type is updatable. createEditor looks
 * up the PSI file and its first entity again and builds an IndexesEditor from them.
 */
package com.telsaria.studio.intellij.ui.entity.indexes;

import com.telsaria.studio.backend.ed.EntityWriter;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.backend.util.EditorType;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.intellij.CubaVfsUtil;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import org.jetbrains.annotations.NotNull;

public class IndexesEditorProvider implements FileEditorProvider {

    @Override
    public boolean accept(@NotNull Project project, @NotNull VirtualFile file) {
        // Files with no entity are rejected before any project-state checks run.
        EntityPsi entityPsi = MetadataUtil.getFirstEntity(project, file);
        if (entityPsi == null) {
            return false;
        }
        if (!DumbService.isDumb(project)
                && StudioProject.isCubaProjectParsed(project)
                && AppStudioUtils.b()
                && CubaVfsUtil.isProjectFile(project, file)) {
            if (EntityWriter.getInstance(entityPsi.getPsiClass()) != null
                    && entityPsi.getTable() != null) {
                DataStore ds = entityPsi.getDataStore();
                // The instanceof check also rejects a null data store, so such an entity gets no
                // tab.
                return ds instanceof RdbmsStore
                        && ((RdbmsStore) ds).getGenerateDdlType().isUpdatable();
            }
            return false;
        }
        return false;
    }

    @NotNull
    @Override
    public FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile vfile) {
        // findFile may return null for a virtual file, and the entity lookup below needs the PSI
        // file, so both missing cases throw IllegalStateException instead of returning an editor.
        PsiFile file = PsiManager.getInstance(project).findFile(vfile);
        if (file == null) {
            throw new IllegalStateException("Cannot find PsiFile: " + vfile.getCanonicalPath());
        }
        EntityPsi entityPsi = MetadataUtil.getFirstEntity(file);
        if (entityPsi == null) {
            throw new IllegalStateException(file.getName() + " does not contain an Entity");
        }
        return new IndexesEditor(project, StudioProject.getInstance(project), file, vfile, entityPsi);
    }

    @NotNull
    @Override
    public String getEditorTypeId() {
        // The type id comes from EditorType.ENTITY_INDEXES.
        return EditorType.ENTITY_INDEXES.getId();
    }

    @NotNull
    @Override
    public FileEditorPolicy getPolicy() {
        return FileEditorPolicy.PLACE_AFTER_DEFAULT_EDITOR;
    }
}
