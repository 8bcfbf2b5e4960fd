/*
 * Small, non-resizable dialog that explains a choice about a script in an HTML label. It offers
 * two custom actions plus Cancel, and the caller tells the outcome apart by the exit codes below.
 */
package com.telsaria.studio.intellij.ui.dbupdate;

import com.telsaria.studio.backend.msg.DbUpdatesBundle;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.ui.components.JBLabel;

import javax.swing.Action;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExcludeScriptDialog extends CubaDialogWrapper {

    /**
     * These codes follow CLOSE_EXIT_CODE, so they don't clash with the standard OK and close
     * codes.
     */
    public static final int TO_MANUAL_EXIT_CODE = CubaDialogWrapper.CLOSE_EXIT_CODE + 1;
    public static final int EXCLUDE_EXIT_CODE = CubaDialogWrapper.CLOSE_EXIT_CODE + 2;

    public ExcludeScriptDialog(@Nullable Project project) {
        super(project, false);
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
        return new Action[]{
                new ToManualScriptAction(this),
                new ExcludeScript(this),
                getCancelAction()
        };
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        // Wrapping the text in html tags lets the label wrap and format the message.
        return new JBLabel("<html>" + DbUpdatesBundle.message("DbScriptsManager.excludeScriptDescr")
                + "</html>");
    }
}
