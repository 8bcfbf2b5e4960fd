/*
 * Reloads open screen designers when a file's PSI tree changes, except for changes made by the
 * designer's own writes. The constructor subscribes a ScreenPsiChangeEvent to the project's
 * PSI-change topic, but only when the editor manager is a FileEditorManagerImpl; the connection
 * lives as long as the project. On each modification the handler skips changes made under the
 * screen write command group. For each remaining change it checks every editor composite of the
 * file and schedules reActivate on any selected editor that has a screen designer.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.backend.psi.PsiTreeAnyChangeEvent;
import com.telsaria.studio.host.CurrentCommand;
import com.telsaria.studio.intellij.ui.CubaFileEditorManager;
import com.telsaria.studio.intellij.ui.sd.ScreenDesignerEditor;
import com.telsaria.studio.intellij.ui.sd.ScreenTextEditorWithPreview;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.impl.EditorWithProviderComposite;
import com.intellij.openapi.vfs.VirtualFile;


public class ScreenPsiWatchEngine implements ProjectComponent {
    FileEditorManager fileEditorManager;

    public ScreenPsiWatchEngine(Project project, FileEditorManager fileEditorManager) {
        this.fileEditorManager = fileEditorManager;

        if (fileEditorManager instanceof FileEditorManagerImpl) {
            project.getMessageBus().connect(project).subscribe(
                    PsiTreeAnyChangeEvent.PSI_TREE_CHANGE_TOPIC,
                    new ScreenPsiChangeEvent(this)
            );
        }
    }

    /**
     * Fetches the engine as a project service.
     */
    public static ScreenPsiWatchEngine getInstance(Project project) {
        return ServiceManager.getService(project, ScreenPsiWatchEngine.class);
    }

    static class ScreenPsiChangeEvent implements PsiTreeAnyChangeEvent {
        final ScreenPsiWatchEngine engine;

        ScreenPsiChangeEvent(ScreenPsiWatchEngine engine) {
            this.engine = engine;
        }

        @Override
        public void modified(VirtualFile file) {
            // Repeats the constructor's check, which the cast below relies on.
            if (engine.fileEditorManager instanceof FileEditorManagerImpl) {
                // Changes made under the "Screen write command action" command group are ignored; only
                // other changes to the file make designers reload.
                // CurrentCommand.groupId(): kotlin-compiler's CoreCommandProcessor has no getCurrentCommandGroupId()
                if ("Screen write command action".equals(CurrentCommand.groupId())) {
                    return;
                }

                for (EditorWithProviderComposite fileEditor : CubaFileEditorManager
                        .getEditorComposites((FileEditorManagerImpl) engine.fileEditorManager, file)) {
                    // Only the selected editor of each composite is checked, so a designer that is
                    // not selected in its composite is not reloaded.
                    ScreenDesignerEditor selectedEditor = ScreenTextEditorWithPreview.designerOf(fileEditor.getSelectedWithProvider().getFileEditor());
                    if (selectedEditor != null) {
                        // Defers the reload out of the PSI change callback and onto the event
                        // thread.
                        ApplicationManager.getApplication().invokeLater(selectedEditor::reActivate);
                    }
                }
            }
        }
    }
}
