/*
 * Asks the user to confirm the module prefix migration for one ModulePrefixMigrator, and on
 * Continue runs it with a Gradle project refresh. Its do-not-ask checkbox writes back to the
 * migrator's project config state, and that state decides whether later imports offer the dialog
 * again.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.CommonBundle;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper.DoNotAskOption;
import com.intellij.ui.components.JBLabel;

import java.awt.BorderLayout;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ModulePrefixMigrationDialog extends CubaDialogWrapper {

    private JPanel mainPanel = new JPanel(new BorderLayout());

    final ModulePrefixMigrator migrator;

    ModulePrefixMigrationDialog(ModulePrefixMigrator migrator, Project project) {
        super(project, false);

        this.migrator = migrator;

        mainPanel.add(new JBLabel(PmResourceBundle.message("ModulePrefixMigrator.confirmationMessage", migrator.modulePrefix),
                        JLabel.LEFT),
                BorderLayout.CENTER);

        // Ticking the checkbox sets askModulePrefixMigration to false, so projectImported stops
        // offering the dialog; the choice is saved even on cancel because
        // shouldSaveOptionsOnCancel returns true.
        setDoNotAskOption(new DoNotAskOption.Adapter() {
            @Override
            public void rememberChoice(boolean isSelected, int exitCode) {
                migrator.projectConfigState.askModulePrefixMigration = !isSelected;
            }

            @Override
            public boolean shouldSaveOptionsOnCancel() {
                return true;
            }

            @NotNull
            @Override
            public String getDoNotShowMessage() {
                return PmResourceBundle.message("ModulePrefixMigrator.doNotShow");
            }
        });

        // The do-not-ask option is set before init() so it is already in place when init() builds
        // the dialog.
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
        return new Action[]{new CubaDialogWrapper.CustomOkAction(this, CommonBundle.getContinueButtonText()),
                new CubaDialogWrapper.CustomCancelAction(this, CommonBundle.getCancelButtonText())};
    }

    @Override
    protected void doOKAction() {
        // The migration runs only while the OK action is enabled.
        if (getOKAction().isEnabled()) {
            migrator.migrate(true);

            // Exit code 0 is the OK code, so showAndGet in the migrator returns true and no
            // decline notification is shown.
            close(0);
        }
    }
}
