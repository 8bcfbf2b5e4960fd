/*
 * Asks the user to confirm adding a module prefix variable, showing the prefix in a single label.
 * On Continue it schedules `migrator.migrate(true)` and closes the dialog. Its "do not ask"
 * checkbox reads and writes `askModulePrefixMigration` on the migrator's project state, so a
 * ticked box stops future prompts from `ModulePrefixMigrator.projectImported`.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.intellij.CubaDumbService;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.CommonBundle;
import com.intellij.openapi.project.Project;
import com.intellij.ui.components.JBLabel;

import java.awt.BorderLayout;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ModulePrefixMigrationDialog extends CubaDialogWrapper {
    private JPanel mainPanel = new JPanel(new BorderLayout());
    private final ModulePrefixMigrator migrator;

    ModulePrefixMigrationDialog(ModulePrefixMigrator migrator, Project project) {
        super(project, false);
        this.migrator = migrator;

        // The prefix fills the bundle message's placeholder, so the text names the exact prefix
        // that will be extracted.
        mainPanel.add(new JBLabel(PmResourceBundle.message("ModulePrefixMigrator.confirmationMessage", migrator.modulePrefix),
                SwingConstants.LEFT), BorderLayout.CENTER);

        // "do not ask again" is backed by the project setting
        setDoNotAskOption(new DoNotAskOption() {
            @Override
            public boolean isToBeShown() {
                return migrator.projectConfigState.askModulePrefixMigration;
            }

            @Override
            public void setToBeShown(boolean toBeShown, int exitCode) {
                // The platform passes false here when the box is ticked, which clears the flag
                // that `projectImported` checks before prompting.
                migrator.projectConfigState.askModulePrefixMigration = toBeShown;
            }

            @Override
            public boolean canBeHidden() {
                return true;
            }

            @Override
            public boolean shouldSaveOptionsOnCancel() {
                // True keeps the checkbox choice on Cancel too, so declining with the box ticked
                // also suppresses later prompts.
                return true;
            }

            @NotNull
            @Override
            public String getDoNotShowMessage() {
                return CommonBundle.message("dialog.options.do.not.ask");
            }
        });

        // `init()` builds the dialog and asks `createCenterPanel` for its content, so `mainPanel`
        // and the do-not-ask option must be set before this call.
        init();
        setTitle(PmResourceBundle.message("processor.dialogTitle"));
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        return mainPanel;
    }

    @NotNull
    @Override
    protected Action[] createActions() {
        return new Action[]{
                new CustomOkAction(CommonBundle.getContinueButtonText()),
                new CustomCancelAction(CommonBundle.getCancelButtonText())
        };
    }

    @Override
    protected void doOKAction() {
        // Guard against Enter or another trigger reaching here while OK is disabled.
        if (getOKAction().isEnabled()) {
            // The migration is deferred past the dialog's close, and true makes it start a Gradle
            // refresh afterwards.
            CubaDumbService.smartInvokeLater(project, () -> migrator.migrate(true));
            // Exit code 0 is the OK code, so `showAndGet` in the migrator returns true and no
            // decline notification is shown.
            close(0);
        }
    }
}
