/*
 * Asks the user what to do with a database script: move it to the manual scripts, exclude it, or
 * cancel. The dialog is project-modal and not resizable. Each custom button closes it with its own
 * exit code, so a caller can tell the three choices apart from the code the dialog returns.
 */
package com.telsaria.studio.intellij.ui.dbupdate;

import com.telsaria.studio.backend.msg.DbUpdatesBundle;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper.IdeModalityType;
import com.intellij.ui.components.JBLabel;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExcludeScriptDialog extends CubaDialogWrapper {

    /**
     * Values 2 and 3 sit above the wrapper's standard OK (0) and cancel (1) codes, so neither
     * choice can be mistaken for those.
     */
    public static final int TO_MANUAL_EXIT_CODE = 2;
    public static final int EXCLUDE_EXIT_CODE = 3;

    public ExcludeScriptDialog(@Nullable Project project) {
        super(project, null, false, IdeModalityType.PROJECT);
        // init() builds the buttons and the centre panel through the overrides below, so it must
        // run in the constructor before the dialog is shown.
        init();
        setTitle(DbUpdatesBundle.message("DbScriptsManager.excludeScript"));
        setResizable(false);
    }

    @Nullable
    @Override
    protected String getStudioHelpId() {
        return "#database_migration";
    }

    @NotNull
    @Override
    protected Action[] createActions() {
        // Buttons appear in this order: move to manual, exclude, then cancel. No OK action is
        // offered.
        return new Action[] {
                new ToManualScriptAction(),
                new ExcludeScript(),
                getCancelAction()
        };
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        // Wrapping the bundle text in html tags makes the label render it as HTML, so any markup
        // in the message is honoured.
        JBLabel descriptionLabel = new JBLabel("<html>" +
                DbUpdatesBundle.message("DbScriptsManager.excludeScriptDescr") +
                "</html>");

        return descriptionLabel;
    }

    class ToManualScriptAction extends DialogWrapperAction {

        protected ToManualScriptAction() {
            super(DbUpdatesBundle.message("DbScriptsManager.moveToManualScripts"));
        }

        @Override
        protected void doAction(ActionEvent e) {
            close(TO_MANUAL_EXIT_CODE);
        }
    }

    class ExcludeScript extends DialogWrapperAction {

        protected ExcludeScript() {
            super(DbUpdatesBundle.message("DbScriptsManager.excludeScript"));
        }

        @Override
        protected void doAction(ActionEvent e) {
            close(EXCLUDE_EXIT_CODE);
        }
    }
}
