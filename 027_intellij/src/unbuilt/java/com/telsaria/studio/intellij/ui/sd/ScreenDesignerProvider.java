/*
 * Offers the screen designer for project XML files whose root tag's xmlns is a CUBA window
 * namespace, and builds the combined text-and-designer editor for them. The provider is DumbAware,
 * so it also runs during indexing.
 */
package com.telsaria.studio.intellij.ui.sd;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.backend.util.EditorType;
import com.telsaria.studio.backend.util.intellij.CubaVfsUtil;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider;
import com.intellij.openapi.fileTypes.StdFileTypes;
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
        // Cheap checks first: only valid XML files inside the project reach the text read.
        if (!file.isValid() || !CubaVfsUtil.isProjectFile(project, file) || file.getFileType() != StdFileTypes.XML)
            return false;

        // The CUBA project check applies only outside dumb mode; during indexing a file passing
        // the other checks still goes on to the namespace test.
        if (!DumbService.isDumb(project) && !CubaConstants.isCubaProject(project))
            return false;

        String fileText = CubaVfsUtil.readString(file);
        if (StringUtil.isEmpty(fileText))
            return false;

        XmlTag tag;
        try {
            // Parses the whole text as one tag; malformed text returns false rather than throwing.
            tag = XmlElementFactory.getInstance(project).createTagFromText(fileText);
        } catch (IncorrectOperationException e) {
            return false;
        }
        String namespace = tag.getAttributeValue("xmlns");

        return CubaWindows.isWindowNamespace(namespace);
    }

    @NotNull
    @Override
    public FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile file) {
        // The designer is created first, then the text editor, and both are wrapped; the back link
        // lets the designer reach its owner.
        ScreenDesignerEditor creator = new ScreenDesignerEditor(project, file);
        TextEditor textEditor = (TextEditor) TextEditorProvider.getInstance().createEditor(project, file);
        final ScreenTextEditorWithPreview designerEditor = new ScreenTextEditorWithPreview(textEditor, creator);
        creator.setOwnerFileEditor(designerEditor);
        return designerEditor;
    }

    @NotNull
    @Override
    public String getEditorTypeId() {
        return EditorType.SCREEN_DESIGNER.getId();
    }

    @NotNull
    @Override
    public FileEditorPolicy getPolicy() {
        // The platform's default text editor is hidden for accepted files, since the combined
        // editor already contains one.
        return FileEditorPolicy.HIDE_DEFAULT_EDITOR;
    }
}
