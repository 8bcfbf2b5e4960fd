/*
 * Shows a modal confirmation with a message label, custom captions for its two buttons and an
 * optional checkbox. The constructor stores everything before init(), which builds the panel and
 * buttons from those fields. doOKAction runs the flag saver only on confirm with the box ticked,
 * then closes with the OK code.
 */
package com.telsaria.studio.intellij.ui.dialog;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;

import java.awt.BorderLayout;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConfirmDialog extends CubaDialogWrapper {

    private JBCheckBox flagCheckBox;

    private String text;
    private String confirmActionCaption;
    private String cancelActionCaption;
    private boolean copyableText;
    private Runnable flagSaver;

    public ConfirmDialog(@Nullable Project project,
                         @NotNull @Nls(capitalization = Nls.Capitalization.Title) String title,
                         @NotNull String text,
                         boolean copyableText,
                         @NotNull String confirmActionCaption,
                         @NotNull String cancelActionCaption,
                         @Nullable String flagCheckBoxCaption,
                         @Nullable Runnable flagSaver) {
        super(project, true, IdeModalityType.PROJECT);
        this.text = text;
        this.copyableText = copyableText;
        this.flagSaver = flagSaver;
        this.confirmActionCaption = confirmActionCaption;
        this.cancelActionCaption = cancelActionCaption;

        // The checkbox exists only when both a caption and a saver are given, so a caption without
        // a saver shows no checkbox.
        if ((flagCheckBoxCaption != null) && (flagSaver != null)) {
            this.flagCheckBox = new JBCheckBox(flagCheckBoxCaption);
        }

        // init() must follow the field assignments because it calls createCenterPanel and
        // createActions, which read them.
        init();
        setTitle(title);
    }

    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        JBLabel label = new JBLabel(text, SwingConstants.LEFT);
        label.setCopyable(copyableText);
        panel.add(label, BorderLayout.CENTER);
        if (this.flagCheckBox != null) {
            panel.add(flagCheckBox, BorderLayout.SOUTH);
        }
        return panel;
    }

    @NotNull
    @Override
    protected Action[] createActions() {
        return new Action[]{
                new CustomOkAction(confirmActionCaption),
                new CustomCancelAction(cancelActionCaption)
        };
    }

    @Override
    protected void doOKAction() {
        // Confirming is ignored while the OK action is disabled; cancelling never runs the saver,
        // since only this method calls it.
        if (getOKAction().isEnabled()) {
            if ((flagCheckBox != null) && flagCheckBox.isSelected()) {
                flagSaver.run();
            }
            close(DialogWrapper.OK_EXIT_CODE);
        }
    }

    /**
     * @deprecated please use ConfirmDialog constructor with flag parameters
     */
    @Deprecated
    public void addNotShowInFutureFlag(String flagCheckBoxCaption, Runnable flagSaver) {
        // Replaces any checkbox set by the constructor; it is placed on the panel only if
        // createCenterPanel runs after this call.
        this.flagCheckBox = new JBCheckBox(flagCheckBoxCaption);
        this.flagSaver = flagSaver;
    }
}
