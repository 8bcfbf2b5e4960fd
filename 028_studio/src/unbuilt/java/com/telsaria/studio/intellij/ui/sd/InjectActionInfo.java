/*
 * Notification-bar button that generates inject declarations in a controller file, choosing a
 * generator by the file's language. The editor and file are captured when the button is built and
 * used when it is clicked. Before either generator runs,
 * ScreenControllerNotificationProvider.fixCaretPositionInEditor repositions the caret.
 */
package com.telsaria.studio.intellij.ui.sd;

import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.action.KtGenerateInjectsAction;
import com.telsaria.studio.intellij.action.insight.GenerateInjectsHandler;
import com.telsaria.studio.intellij.ui.CubaEditorNotificationPanel;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.groovy.lang.psi.GroovyFile;

public class InjectActionInfo extends CubaEditorNotificationPanel.ActionInfo {
    public static final String CAPTION = SdResourceBundle.message("ScreenControllerNotificationProvider.inject");
    public static final Icon ICON = AllIcons.ToolbarDecorator.Import;

    private Editor editor;
    private PsiFile psiFile;

    public InjectActionInfo(Editor editor, PsiFile psiFile) {
        this.editor = editor;
        this.psiFile = psiFile;
    }

    @NotNull
    @Override
    public Icon getIcon() {
        return AllIcons.ToolbarDecorator.Import;
    }

    @NotNull
    @Override
    public String getCaption() {
        return SdResourceBundle.message("ScreenControllerNotificationProvider.inject");
    }


    @Override
    public void onClickNotificationBtn(AnActionEvent event) {
        // Java and Groovy files share GenerateInjectsHandler, and Kotlin is matched by its
        // language id string. For any other file type the click does nothing.
        if (psiFile instanceof PsiJavaFile || psiFile instanceof GroovyFile) {

            GenerateInjectsHandler handler = new GenerateInjectsHandler();
            // The caret is adjusted before invoke so that the handler works from the adjusted
            // position.
            ScreenControllerNotificationProvider.fixCaretPositionInEditor(editor, psiFile);
            handler.invoke(psiFile.getProject(), editor, psiFile);

        } else if (psiFile.getLanguage().getID().equals("kotlin")) {

            ScreenControllerNotificationProvider.fixCaretPositionInEditor(editor, psiFile);
            new KtGenerateInjectsAction().invoke(psiFile.getProject(), editor, psiFile);

        }
    }
}
