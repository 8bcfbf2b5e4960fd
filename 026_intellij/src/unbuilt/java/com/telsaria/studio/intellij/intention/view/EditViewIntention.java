/*
 * Intention that opens a view editor dialog for an inline view tag at the caret and writes the
 * edited view back into the XML. checkIsAvailable and invoke both locate the tag through
 * getSelectedViewTag. invoke reads the entity class from the parent tag, builds a ViewPsi, and
 * shows the dialog later on the event queue. On confirmation, a write command serialises the view
 * into the parent tag.
 */
package com.telsaria.studio.intellij.intention.view;

import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.telsaria.studio.backend.model.ViewPsi;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.intention.CubaProjectIntention;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ScreenViewEditor;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlText;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EditViewIntention extends CubaProjectIntention {

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
        // The family name and the text use the same message key.
        return CubaResourceBundle.message("cuba.editView.text");
    }

    @NotNull
    public String getText() {
        return CubaResourceBundle.message("cuba.editView.text");
    }

    @Override
    protected boolean checkIsAvailable(@NotNull Project project, Editor editor, PsiFile file) {
        return getSelectedViewTag(editor, file) != null;
    }

    public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
        XmlTag tag = getSelectedViewTag(editor, file);
        if (tag != null) {
            XmlTag parentTag = tag.getParentTag();
            if (parentTag != null) {
                String entityName = parentTag.getAttributeValue("class");
                // Without a non-empty class attribute on the parent tag, no view is built and no
                // dialog appears.
                if (StringUtil.isNotEmpty(entityName)) {
                    ViewPsi view = CubaViews.createInlineViewFromTag(tag, entityName);

                    // The dialog runs later on the UI thread. The project.getDisposed() condition
                    // drops the task if the project is closed before it runs.
                    ApplicationManager.getApplication().invokeLater(() -> {
                        ScreenViewEditor viewEditor = new ScreenViewEditor(project, view, false, true);
                        if (viewEditor.showAndGet()) {
                            // PSI changes must run inside a write command; this also records the
                            // change as one named, undoable command.
                            WriteCommandAction.writeCommandAction(project)
                                    .withName("Edit Inline View")
                                    .run(() -> GuiComponentProperties.DS_VIEW_NAME._toXml(parentTag, view));
                        }
                    }, project.getDisposed());
                }
            }
        }
    }

    @Nullable
    private XmlTag getSelectedViewTag(Editor editor, PsiFile file) {
        PsiElement psiElement = file.findElementAt(editor.getCaretModel().getOffset());
        // A caret inside a tag's text body, or at an offset with no element, gets null, so the
        // intention is not offered there.
        if (psiElement == null || psiElement.getParent() instanceof XmlText) {
            return null;
        }

        // Only the nearest enclosing tag is checked, so a caret inside a child of a view tag does
        // not match.
        XmlTag tag = PsiTreeUtil.getParentOfType(psiElement, XmlTag.class, false);
        if (tag != null && "view".equals(tag.getName())) {
            return tag;
        }

        return null;
    }
}
