/*
 * Asks the user for the file of one proprietary database driver and returns its path. The
 * constructor stores the driver type before init builds the center panel, because the instruction
 * text and the chooser title are looked up by that type. OK stores the entered path, and
 * showAndGetDbDriverPath hands it back only when the dialog closed with OK.
 */
package com.telsaria.studio.intellij.ui.settings.dbdrivers;

import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.msg.DbDriversBundle;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.components.JBLabel;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AddDriverDialog extends CubaDialogWrapper {
    private DbType dbType;
    private Path driverFilePath;

    private JPanel mainPanel;
    private JBLabel instructionText;
    private TextFieldWithBrowseButton driverFileLocation;

    public AddDriverDialog(@Nullable Project project, @NotNull DbType dbType) {
        super(project, true, IdeModalityType.PROJECT);
        this.dbType = dbType;
        init();

        setTitle(DbDriversBundle.message("DriverLocationDialog.title", dbType.getCaption()));
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        instructionText.setText(DbDriversBundle.message("DriverLocationDialog.instruction." + dbType.getId()));
        instructionText.setCopyable(true);

        // Allows picking a single file, with jar archives counted as files, but no folders and
        // nothing inside a jar.
        FileChooserDescriptor descriptor = new FileChooserDescriptor(true,
                false,
                true,
                true,
                false,
                false);
        driverFileLocation.addBrowseFolderListener(DbDriversBundle.message("DriverLocationDialog.chooser.title", dbType.getCaption()),
                null,
                null,
                descriptor);

        return mainPanel;
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        // The entered path is accepted only if it exists on disk; otherwise the message is
        // attached to the location field.
        boolean fileExists = Paths.get(driverFileLocation.getText()).toFile().exists();
        return fileExists ? null
                : new ValidationInfo(DbDriversBundle.message("DriverLocationDialog.validation.fileNotExists"), driverFileLocation);
    }

    @Override
    protected void doOKAction() {
        // driverFilePath is set only here, so it stays null when the dialog is cancelled.
        if (getOKAction().isEnabled()) {
            driverFilePath = Paths.get(driverFileLocation.getText());
            close(OK_EXIT_CODE);
        }
    }

    @Nullable
    public Path showAndGetDbDriverPath() {
        // Returns null on cancel, so callers must check for null before using the path.
        return showAndGet() ? driverFilePath : null;
    }
}
