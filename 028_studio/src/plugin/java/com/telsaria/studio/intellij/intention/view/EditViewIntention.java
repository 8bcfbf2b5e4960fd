/*
 * Offers an editor intention that opens a view editor dialog for the view definition under the
 * caret in an XML file, then writes the edits back. Availability and invocation both resolve the
 * caret through getSelectedView, which maps the nearest enclosing XML tag to a DOM element and
 * accepts only a ViewItem. Invocation builds a ViewModel at once, shows the dialog later on the UI
 * event queue, and passes the model with the same ViewPsi to ViewController.commitView only when
 * the dialog is confirmed.
 */
package com.telsaria.studio.intellij.intention.view;

import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.model.ViewModel;
import com.telsaria.studio.backend.model.ViewPsi;
import com.telsaria.studio.backend.view.ViewController;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.intention.CubaProjectIntention;
import com.telsaria.studio.intellij.ui.view.ViewEditorDialog;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlText;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.DomManager;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EditViewIntention extends CubaProjectIntention {

    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    @Override
    public String getFamilyName() {
        // Family name and text use the same message key, so the intention is grouped and shown
        // under one label.
        return CubaResourceBundle.message("cuba.editView.text");
    }

    @NotNull
    @Override
    public String getText() {
        return CubaResourceBundle.message("cuba.editView.text");
    }

    @Override
    protected boolean checkIsAvailable(@NotNull Project project, Editor editor, PsiFile file) {
        // Availability is only whether a view resolves at the caret; invoke repeats the same
        // lookup.
        ViewPsi view = getSelectedView(project, editor, file);
        return view != null;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
        ViewPsi selectedView = getSelectedView(project, editor, file);
        // The model is built from the caret position at invocation time, before the deferred
        // dialog runs.
        ViewModel viewModel = new ViewModel(selectedView);
        Application app = ApplicationManager.getApplication();
        // project.getDisposed() is the expiry condition, so the dialog is dropped if the project
        // closes before it runs.
        app.invokeLater(() -> {
            ViewEditorDialog dialog = new ViewEditorDialog(project, viewModel, false, false);
            // showAndGet is true only when the dialog closes with OK; cancelling commits nothing.
            if (dialog.showAndGet()) {
                ViewController viewController = ViewController.getInstance(project);
                viewController.commitView(selectedView, viewModel);
            }
        }, project.getDisposed());
    }

    @Nullable
    private ViewPsi getSelectedView(@NotNull Project project, Editor editor, PsiFile file) {
        PsiElement elementAtCaret = file.findElementAt(editor.getCaretModel().getOffset());
        // A caret inside tag text content yields no view, so the intention is offered only on
        // markup.
        if (elementAtCaret == null || elementAtCaret.getParent() instanceof XmlText) {
            return null;
        }
        // Non-strict search lets the caret element itself be the tag; the nearest tag wins, so a
        // caret in a child tag resolves the child, which must itself be a ViewItem.
        XmlTag xmlTag = PsiTreeUtil.getParentOfType(elementAtCaret, XmlTag.class, false);
        DomManager domManager = DomManager.getDomManager(project);
        DomElement domElement = domManager.getDomElement(xmlTag);
        if (domElement instanceof ViewItem) {
            return ViewPsi.getInstance((ViewItem) domElement);
        }
        return null;
    }
}
