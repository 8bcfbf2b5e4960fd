/*
 * Registers the screen designer as the editor for screen descriptor XML files. accept filters
 * which files qualify, and createEditor pairs a standard text editor with a ScreenDesignerEditor
 * inside one ScreenTextEditorWithPreview. The HIDE_DEFAULT_EDITOR policy keeps the platform's own
 * text editor from opening beside it, and a drop handler is installed on the text editor.
 */
package com.telsaria.studio.intellij.ui.sd;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.backend.util.EditorType;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.xml.XmlFile;

import org.jetbrains.annotations.NotNull;

public class ScreenDesignerProvider implements FileEditorProvider {

    @Override
    public boolean accept(@NotNull Project project, @NotNull VirtualFile virtualFile) {
        // Rejects every file while indexing is in progress, before the project model is parsed, or
        // when AppStudioUtils.b() is false.
        if (DumbService.isDumb(project) || !StudioProject.isCubaProjectParsed(project) || !AppStudioUtils.b()) {
            return false;
        }
        return isScreenLayoutFile(project, virtualFile);
    }

    /**
     * A screen descriptor that the designer can open, whatever the licence (the premium advertiser asks it).
     */
    public static boolean isScreenLayoutFile(@NotNull Project project, @NotNull VirtualFile virtualFile) {
        // The cheap virtual-file checks run before taking the read lock and loading PSI; read-only
        // and non-XML files are rejected here.
        if (!virtualFile.isValid() || !virtualFile.isWritable() || virtualFile.getFileType() != StdFileTypes.XML) {
            return false;
        }
        return ReadAction.compute(() -> {
            // Returns false if the project was closed before the read action ran.
            if (project.isDisposed())
                return false;

            PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);
            if (!(psiFile instanceof XmlFile)) {
                return false;
            }
            // The file must be a window descriptor and must not match
            // CubaWindows.containsInvalidThemesOrAssigned.
            return CubaWindows.isWindowDescriptor((XmlFile) psiFile)
                    && !CubaWindows.containsInvalidThemesOrAssigned((XmlFile) psiFile);
        });
    }

    @NotNull
    @Override
    public FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile file) {
        ScreenDesignerEditor screenDesignerEditor = new ScreenDesignerEditor(project, file);
        TextEditor textEditor = (TextEditor) TextEditorProvider.getInstance().createEditor(project, file);
        ScreenTextEditorWithPreview twPreview = new ScreenTextEditorWithPreview(textEditor, screenDesignerEditor);
        // The back-link lets the designer reach its split editor through getOwnerFileEditor.
        screenDesignerEditor.setOwnerFileEditor(twPreview);

        Editor editor = textEditor.getEditor();
        // The drop handler is set only when the text editor is an EditorImpl, the type that
        // exposes setDropHandler.
        if (editor instanceof EditorImpl) {
            EditorImpl editorImpl = (EditorImpl) editor;
            editorImpl.setDropHandler(new MyEditorDropHandler(file, editor));
        }

        return twPreview;
    }

    @NotNull
    @Override
    public String getEditorTypeId() {
        return EditorType.SCREEN_DESIGNER.getId();
    }

    @NotNull
    @Override
    public FileEditorPolicy getPolicy() {
        return FileEditorPolicy.HIDE_DEFAULT_EDITOR;
    }
}
