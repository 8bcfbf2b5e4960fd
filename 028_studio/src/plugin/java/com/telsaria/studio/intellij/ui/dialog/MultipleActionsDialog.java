/*
 * Shows a modal message dialog whose buttons come from a list of ActionInfo captions and exit
 * codes, with an optional checkbox. The constructor builds the buttons and the panel before
 * init(), and createActions and createCenterPanel simply hand those back. Each button closes the
 * dialog with its own exit code, so a caller learns which one was pressed through
 * showAndGetExitCode. The flag saver runs only for a non-cancel code while the box is ticked.
 */
package com.telsaria.studio.intellij.ui.dialog;

import com.intellij.CommonBundle;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MultipleActionsDialog extends CubaDialogWrapper {

    private JPanel mainPanel;
    /**
     * Package-visible so the inner CustomAction can read them; the constructor sets both or
     * neither.
     */
    JBCheckBox flagCheckBox;
    Runnable flagSaver;

    private Action[] actions;

    public MultipleActionsDialog(@Nullable Project project,
                                 @NotNull @Nls(capitalization = Nls.Capitalization.Title) String title,
                                 @NotNull String text,
                                 boolean copyableText,
                                 @Nullable String flagCheckBoxCaption,
                                 @Nullable Runnable flagSaver,
                                 ActionInfo... actions) {
        this(project, title, text, copyableText, flagCheckBoxCaption, flagSaver, Arrays.asList(actions));
    }

    public MultipleActionsDialog(@Nullable Project project,
                                 @NotNull @Nls(capitalization = Nls.Capitalization.Title) String title,
                                 @NotNull String text,
                                 boolean copyableText,
                                 @Nullable String flagCheckBoxCaption,
                                 @Nullable Runnable flagSaver,
                                 List<ActionInfo> actions) {
        super(project, true, IdeModalityType.PROJECT);

        // Buttons must be built here, before init(), since createActions returns this array as it
        // is.
        this.actions = StreamEx.of(actions)
                .map(this::createAction)
                .toArray(Action.class);

        mainPanel = new JPanel(new BorderLayout());
        JBLabel label = new JBLabel(text, SwingConstants.LEFT);
        label.setCopyable(copyableText);
        mainPanel.add(label, BorderLayout.CENTER);

        if ((flagCheckBoxCaption != null) && (flagSaver != null)) {
            this.flagCheckBox = new JBCheckBox(flagCheckBoxCaption);
            mainPanel.add(flagCheckBox, BorderLayout.SOUTH);
            this.flagSaver = flagSaver;
        }

        init();
        setTitle(title);
    }

    @NotNull
    @Override
    protected Action[] createActions() {
        return actions;
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        return mainPanel;
    }

    /**
     * @deprecated please use MultipleActionsDialog constructor with flag parameters
     */
    @Deprecated
    public void addNotShowInFutureFlag(String flagCheckBoxCaption, Runnable flagSaver) {
        // The box goes onto the same panel object that createCenterPanel returns, rather than into
        // a rebuilt one.
        mainPanel.add(flagCheckBox = new JBCheckBox(flagCheckBoxCaption), BorderLayout.SOUTH);
        this.flagSaver = flagSaver;
    }

    private Action createAction(ActionInfo action) {
        // Only an entry matching both the platform's Cancel caption and CANCEL_EXIT_CODE reuses
        // the built-in cancel action; ActionInfo("Retry", 5) instead becomes a CustomAction that
        // closes with 5.
        if (action.getName().equals(CommonBundle.getCancelButtonText())
                && action.getExitCode() == DialogWrapper.CANCEL_EXIT_CODE) {
            return getCancelAction();
        } else {
            return new CustomAction(action);
        }
    }

    protected class CustomAction extends DialogWrapperAction {

        private int closeCode;

        protected CustomAction(ActionInfo action) {
            super(action.getName());
            this.closeCode = action.getExitCode();
        }

        @Override
        protected void doAction(ActionEvent e) {
            // A custom button carrying cancel's exit code also skips the saver, the same as the
            // built-in cancel action.
            if ((closeCode != DialogWrapper.CANCEL_EXIT_CODE)
                    && (flagCheckBox != null) && flagCheckBox.isSelected()) {
                flagSaver.run();
            }
            close(closeCode);
        }
    }
}
