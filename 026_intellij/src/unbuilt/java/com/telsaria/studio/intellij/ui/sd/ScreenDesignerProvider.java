/*
 * Provides the screen designer editor for XML screen layout files. accept checks the project and
 * the file's root namespace. createEditor builds a designer and a plain text editor, joins them in
 * ScreenTextEditorWithPreview and installs a drop handler on the text editor. Because of
 * HIDE_DEFAULT_EDITOR, the IDE's standard editor tab is hidden for these files.
 */
package com.telsaria.studio.intellij.ui.sd;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.backend.util.EditorType;
import com.telsaria.studio.backend.util.intellij.CubaVfsUtil;
import com.telsaria.studio.intellij.editor.StudioEditorUtils;
import com.intellij.ide.highlighter.XmlFileType;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;

public class ScreenDesignerProvider implements FileEditorProvider, DumbAware {

    @Override
    public boolean accept(@NotNull Project project, @NotNull VirtualFile file) {
        // While indexing (dumb mode), the project check is skipped and only the file test decides;
        // outside dumb mode, non-Cuba projects are rejected at once.
        if (!DumbService.isDumb(project) && !CubaConstants.isCubaProject(project))
            return false;

        return isScreenLayoutFile(project, file);
    }

    @NotNull
    @Override
    public FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile file) {
        ScreenDesignerEditor screenDesignerEditor = new ScreenDesignerEditor(project, file);
        TextEditor textEditor = (TextEditor) TextEditorProvider.getInstance().createEditor(project, file);
        ScreenTextEditorWithPreview twPreview = new ScreenTextEditorWithPreview(textEditor, screenDesignerEditor);
        // The designer is given a reference back to the combined editor that contains it.
        screenDesignerEditor.setOwnerFileEditor(twPreview);

        Editor editor = textEditor.getEditor();
        // The drop handler is installed only when the editor is an EditorImpl; any other editor
        // gets no palette drops.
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

    public static boolean isScreenLayoutFile(@NotNull Project project, @NotNull VirtualFile file) {
        if (StudioEditorUtils.isCubaProjectFile(project, file)
                && file.getFileType() == XmlFileType.INSTANCE) {
            // The whole file is read and parsed each time the check runs; empty content is
            // rejected before parsing.
            String xml = CubaVfsUtil.readString(file);
            if (StringUtil.isEmpty(xml))
                return false;
            XmlTag tag;
            try {
                // Text that cannot be parsed as a tag makes createTagFromText throw, and the file
                // is then treated as not being a layout.
                tag = XmlElementFactory.getInstance(project).createTagFromText(xml);
            } catch (IncorrectOperationException e) {
                return false;
            }
            // A root without xmlns yields null here, which is passed to the namespace check
            // unchanged.
            String xmlns = tag.getAttributeValue("xmlns");
            return CubaWindows.isWindowNamespace(xmlns);
        } else
            return false;
    }
}
