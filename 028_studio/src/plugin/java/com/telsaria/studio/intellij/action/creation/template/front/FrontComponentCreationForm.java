/*
 * Settings form for a new frontend component, extending the base template form with a target
 * directory picker and an add-to-menu checkbox. The Builder creates the form with or without a
 * calling entity. The picker's initial text comes from that entity or from the calling directory.
 * The action reads getDirectory and isAddToMenu after the wizard closes.
 */
package com.telsaria.studio.intellij.action.creation.template.front;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.TemplateProperty;
import com.telsaria.studio.backend.msg.TemplateResourceBundle;
import com.telsaria.studio.backend.polymer.FrontDesignHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.backend.util.intellij.ModuleType;
import com.telsaria.studio.intellij.action.creation.template.BaseTemplateCreationForm;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FrontComponentCreationForm extends BaseTemplateCreationForm {

    private final CubaModuleManager cubaModuleManager;

    private DirectoryWithBrowseField directoryField;
    private JBCheckBox addToMenuField;
    private JPanel centerPanel;

    FrontComponentCreationForm(@NotNull Project project, @Nullable PsiDirectory callDirectory) {
        super(project, callDirectory);
        cubaModuleManager = CubaModuleManager.getInstance(project);
    }

    /**
     * Used by the Builder when an entity is passed, so that callEntity can set the initial
     * directory name.
     */
    private FrontComponentCreationForm(@NotNull Project project, @Nullable PsiDirectory callDirectory, @Nullable Entity callEntity) {
        super(project, callDirectory, callEntity);
        cubaModuleManager = CubaModuleManager.getInstance(project);
    }

    @Override
    public void init() {
        super.init();

        // fieldsPanel is used straight after super.init; the directory row is added before the
        // checkbox, which fixes their order on screen.
        centerPanel = new JPanel(new BorderLayout());
        centerPanel.add(fieldsPanel, BorderLayout.NORTH);
        addDirectoryField();
        addAddToMenuField();
        initFields();
    }

    @Override
    public JPanel getComponent() {
        return centerPanel;
    }

    @Override
    public JComponent getPreferredFocusedComponent() {
        // Initial focus goes to the directory text field.
        return directoryField;
    }

    private void addAddToMenuField() {
        JBLabel label = new JBLabel(TemplateResourceBundle.message("PolymerTemplatePropertiesLayout.addToMenu"));
        addLabel(fieldsPanel, label);
        // Checked by default, so new components go into the menu unless the user clears the box.
        addToMenuField = new JBCheckBox(null, true);
        addField(fieldsPanel, addToMenuField);
    }

    private void addDirectoryField() {
        JBLabel label = new JBLabel(TemplateResourceBundle.message("PolymerTemplatePropertiesLayout.dirName"));
        addLabel(fieldsPanel, label);

        VirtualFile frontComponentDefaultDir = FrontDesignHelper.getFrontComponentDefaultDir(project);
        // The prefix is the default directory's path relative to the parent of the first FRONT
        // root content directory: with root .../front and default .../front/src/app it reads
        // front/src/app, shown as front/src/app/.
        String constPathPart = VfsUtilCore.getRelativePath(frontComponentDefaultDir, cubaModuleManager.getContentRootDirsVirtualFiles(CubaModule.FRONT, ModuleType.ROOT)[0].getParent(), '/');
        DirectoryBrowseWithConstPath directoryBrowseWithConstPath = new DirectoryBrowseWithConstPath.DirectoryBrowseWithConstPathImpl(project, constPathPart + "/", frontComponentDefaultDir);

        directoryField = directoryBrowseWithConstPath.getDirectoryWithBrowseField();

        // An entity takes precedence, so class Customer gives the name customer. Otherwise a
        // calling directory below the default one fills in its relative path, and the default
        // directory itself leaves the field empty.
        if (callEntity != null) {
            directoryField.setText(callEntity.getClassName().toLowerCase());
        } else if (callDirectory != null && !frontComponentDefaultDir.equals(callDirectory.getVirtualFile())) {
            directoryField.setText(VfsUtil.getRelativePath(callDirectory.getVirtualFile(), frontComponentDefaultDir, '/'));
        }

        fieldsPanel.add(directoryBrowseWithConstPath.getComponent(), getFieldConstraints());

    }

    public PsiDirectory getDirectory() throws IOException {
        // Creates the directory if it is missing, so this may write to disk.
        return directoryField.getDirectory();
    }

    public boolean isAddToMenu() {
        return addToMenuField.isSelected();
    }

    public static class Builder extends BaseTemplateCreationForm.Builder<FrontComponentCreationForm, Builder> {

        public Builder(@NotNull Project project, @NotNull String title, PsiDirectory directory, Entity entity) {
            super(project, title, directory, entity);
        }

        @Override
        protected FrontComponentCreationForm createDialog(Project project, @Nullable PsiDirectory directory) {
            return new FrontComponentCreationForm(project, directory);
        }

        @Override
        protected FrontComponentCreationForm createDialog(Project project, PsiDirectory directory, Entity entity) {
            return new FrontComponentCreationForm(project, directory, entity);
        }

        /**
         * A component name is typed into a text field, which the form reads and validates as one.
         */
        @Override
        protected JComponent createField(TemplateProperty property) {
            return property.getPropertyType() == TemplateProperty.PropertyType.POLYMER_COMPONENT_NAME
                    ? createTextField(property)
                    : super.createField(property);
        }
    }
}
