/*
 * Lays out the front component creation dialog and gathers its extra choices into the model. init
 * wraps the base fields panel in a center panel. It then appends a target directory picker, an
 * add-to-menu checkbox, the template fields and, when an entity property exists, an update-model
 * checkbox. commit copies the directory and both flags into the model, then runs the base commit.
 */
package com.telsaria.studio.intellij.action.creation.template.front;

import com.telsaria.studio.backend.model.TemplateProperty;
import com.telsaria.studio.backend.msg.TemplateResourceBundle;
import com.telsaria.studio.backend.polymer.FrontDesignHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.backend.util.intellij.ModuleType;
import com.telsaria.studio.intellij.action.creation.template.BaseTemplateCreationForm;
import com.telsaria.studio.intellij.action.creation.template.TemplateWizardContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;

import java.awt.BorderLayout;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class FrontComponentCreationForm extends BaseTemplateCreationForm<FrontComponentCreateModel> {
    private final CubaModuleManager cubaModuleManager;
    private DirectoryWithBrowseField directoryField;
    private JBCheckBox addToMenuField;
    private JBCheckBox updateModelField;
    private JPanel centerPanel;

    FrontComponentCreationForm(@NotNull Project project, TemplateWizardContext context, FrontComponentCreateModel model) {
        super(project, context, model);
        cubaModuleManager = CubaModuleManager.getInstance(project);
    }

    @Override
    public void init() {
        super.init();

        centerPanel = new JPanel(new BorderLayout());
        // At NORTH the fields panel keeps its preferred height at the top of the dialog instead of
        // stretching vertically.
        centerPanel.add(fieldsPanel, BorderLayout.NORTH);

        addDirectoryField();
        addAddToMenuField();
        initFields();

        // When there is no entity property, the checkbox is never created, so updateModelField
        // stays null.
        if(proposeUpdateModel(properties)){
            addUpdateModelField();
        }
    }

    private boolean proposeUpdateModel(Map<String, TemplateProperty> properties) {
        // Looks for an ENTITY property among the form's own template properties.
        return this.properties.values().stream()
                              .anyMatch(p -> p.getPropertyType() == TemplateProperty.PropertyType.ENTITY);
    }

    @Override
    public JPanel getComponent() {
        return centerPanel;
    }

    @Override
    public JComponent getPreferredFocusedComponent() {
        return directoryField;
    }

    private void addAddToMenuField() {
        addLabel(fieldsPanel, new JBLabel(TemplateResourceBundle.message("PolymerTemplatePropertiesLayout.addToMenu")));
        // The checkbox has no text of its own and starts selected, so the component goes into the
        // menu unless the user unticks it.
        addField(fieldsPanel, addToMenuField = new JBCheckBox(null, true));
    }

    private void addUpdateModelField() {
        addLabel(fieldsPanel, new JBLabel(TemplateResourceBundle.message("PolymerTemplatePropertiesLayout.updateModel")));
        addField(fieldsPanel, updateModelField = new JBCheckBox(null, true));
    }

    private void addDirectoryField() {
        addLabel(fieldsPanel, new JBLabel(TemplateResourceBundle.message("PolymerTemplatePropertiesLayout.dirName")));

        VirtualFile frontComponentDefaultDir = FrontDesignHelper.getFrontComponentDefaultDir(project);
        // The fixed path shown before the editable part is the default component directory
        // relative to the parent of the first FRONT root content directory, followed by a slash.
        String relativePath = VfsUtilCore.getRelativePath(frontComponentDefaultDir,
                cubaModuleManager.getContentRootDirsVirtualFiles(CubaModule.FRONT, ModuleType.ROOT)[0].getParent());
        DirectoryBrowseWithConstPath directoryBrowseWithConstPath = new DirectoryBrowseWithConstPath.DirectoryBrowseWithConstPathImpl(project, relativePath+"/", frontComponentDefaultDir);
        directoryField = directoryBrowseWithConstPath.getDirectoryWithBrowseField();
        // An entity from the invoking context gives its lowercased class name, so Customer gives
        // customer. Otherwise the text is the invoking directory's path under the default
        // directory. The text stays empty when that directory is the default one.
        if (callEntity != null) {
            directoryField.setText(callEntity.getClassName().toLowerCase());
        } else if (callDirectory != null && !frontComponentDefaultDir.equals(callDirectory.getVirtualFile())) {
            directoryField.setText(VfsUtil.getRelativePath(callDirectory.getVirtualFile(), frontComponentDefaultDir));
        }
        fieldsPanel.add(directoryBrowseWithConstPath.getComponent(), getFieldConstraints());
    }

    public String getDirectory() {
        return directoryField.getDirectory();
    }

    public boolean isAddToMenu() {
        return addToMenuField.isSelected();
    }

    public boolean isUpdateModel() {
        // Reports false when the checkbox was never added.
        return updateModelField != null && updateModelField.isSelected();
    }

    @Override
    public void commit() {
        // The values are set before super.commit so that they are already in the model when the
        // base commit runs.
        model.setAddToMenu(isAddToMenu());
        model.setUpdateModel(isUpdateModel());
        model.setDirectory(getDirectory());
        super.commit();
    }
}
