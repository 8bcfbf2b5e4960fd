/*
 * A notification-panel button that runs the inject code generator on a screen controller file. The
 * editor and file are captured when the button is built, and every click works on those same two
 * objects. On click it asks for a generator for the file; when none is returned the click does
 * nothing. Otherwise the caret is adjusted first and then the generator runs in the file's
 * project.
 */
package com.telsaria.studio.intellij.ui.sd;

import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.util.StudioPsiUtil;
import com.telsaria.studio.intellij.action.inject.InjectGenerator;
import com.telsaria.studio.intellij.ui.CubaEditorNotificationPanel;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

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
        return ICON;
    }

    @NotNull
    @Override
    public String getCaption() {
        // Reads the same message key as CAPTION but looks it up again on every call instead of
        // returning the constant.
        return SdResourceBundle.message("ScreenControllerNotificationProvider.inject");
    }

    @Override
    public void onClickNotificationBtn(AnActionEvent e) {
        InjectGenerator injectGenerator = InjectGenerator.getInstance(psiFile);
        if (injectGenerator != null) {
            // The caret is fixed only once a generator is known to exist, and always before it
            // runs, so the generator starts from the adjusted caret position.
            StudioPsiUtil.fixCaretPositionInEditor(editor, psiFile);
            injectGenerator.invoke(psiFile.getProject(), editor, psiFile);
        }
    }
}
