/*
 * Asks the user to confirm deleting an attribute and offers a safe delete checkbox whose last
 * state is remembered in application-wide properties under the "AttributeDeleteDialog.safeDelete"
 * key. The stored value is read when the panel is built and written back on OK. The exit code
 * tells the caller which choice was made.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.project.Project;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AttributeDeleteDialog extends CubaDialogWrapper {
    /**
     * Exit code returned on OK when safe delete is checked; otherwise OK_EXIT_CODE is used.
     */
    public static final int SAFE_DELETE_CODE = 10;

    private String message;
    private JBCheckBox safeDeleteField;
    private PropertiesComponent propertiesComponent;

    protected AttributeDeleteDialog(@NotNull Project project, String message) {
        super(project);

        this.message = message;

        // Must be set before init(), since init() builds the center panel that reads the stored
        // choice.
        propertiesComponent = PropertiesComponent.getInstance();

        init();
        setTitle(AppResourceBundle.message("ConfirmDialog.title"));
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel contentPane = new JPanel(new BorderLayout(0, JBUI.scale(10)));
        contentPane.add(new JBLabel(message), BorderLayout.CENTER);

        safeDeleteField = new JBCheckBox(EntityResourceBundle.message("AttributeDeleteDialog.safeDeleteField"));
        // An absent key reads as false, so the box starts unchecked the first time.
        boolean safeDeleteValue = propertiesComponent.isTrueValue("AttributeDeleteDialog.safeDelete");
        safeDeleteField.setSelected(safeDeleteValue);
        contentPane.add(safeDeleteField, BorderLayout.SOUTH);

        return contentPane;
    }

    @Override
    protected void doOKAction() {
        boolean safeDelete = safeDeleteField.isSelected();
        // Stored only on OK, so cancelling leaves the remembered choice unchanged.
        propertiesComponent.setValue("AttributeDeleteDialog.safeDelete", safeDelete, false);

        close(safeDelete ? SAFE_DELETE_CODE : OK_EXIT_CODE);
    }
}
