/*
 * Contributes the intention actions of notification panels shown above the current editor to the
 * editor's intention menu. The caret must sit inside a class and no text may be selected. The code
 * then finds the project's editor manager and the text editor that wraps the host editor. It asks
 * the manager for the components shown at the top of that editor. Each CubaEditorNotificationPanel
 * among them adds its actions to the notification actions list.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.telsaria.studio.intellij.ui.CubaEditorNotificationPanel;
import com.intellij.codeInsight.daemon.impl.HighlightInfo.IntentionActionDescriptor;
import com.intellij.codeInsight.daemon.impl.IntentionMenuContributor;
import com.intellij.codeInsight.daemon.impl.ShowIntentionsPass.IntentionsInfo;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl;
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class CubaEditorNotificationActions implements IntentionMenuContributor {

    @Override
    public void collectActions(@NotNull Editor hostEditor, @NotNull PsiFile hostFile, @NotNull IntentionsInfo intentions,
                               int passIdToShowIntentionsFor, int offset) {
        // Any selection, or a caret outside every class declaration, leaves the menu unchanged.
        if (hostEditor.getSelectionModel().hasSelection() || isCursorOutOfClass(hostFile, offset)) {
            return;
        }

        Project project = hostEditor.getProject();
        if (project == null) return;

        FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);
        // getTopComponents exists only on the implementation class, so other managers are skipped
        // instead of being cast.
        if (!(fileEditorManager instanceof FileEditorManagerImpl)) return;

        TextEditor textEditor = TextEditorProvider.getInstance().getTextEditor(hostEditor);

        List<JComponent> topComponents = ((FileEditorManagerImpl) fileEditorManager).getTopComponents(textEditor);

        for (JComponent topComponent : topComponents) {
            // Other banners above the editor are ignored; several matching panels each add all of
            // their actions.
            if (!(topComponent instanceof CubaEditorNotificationPanel)) continue;

            List<IntentionAction> intentionActions = ((CubaEditorNotificationPanel) topComponent).getIntentionActions();
            for (IntentionAction action : intentionActions) {
                // Each action is wrapped without a range or options, so it appears once per panel
                // action, and duplicates across panels are kept.
                intentions.notificationActionsToShow.add(new IntentionActionDescriptor(action, null));
            }
        }
    }

    /**
     * A null element, for example at an offset past the file's last token, counts as outside a
     * class, as does an element with no enclosing PsiClass.
     */
    private boolean isCursorOutOfClass(@NotNull PsiFile hostFile, int offset) {
        PsiElement psiElement = hostFile.findElementAt(offset);
        return psiElement == null || PsiTreeUtil.getParentOfType(psiElement, PsiClass.class) == null;
    }
}
