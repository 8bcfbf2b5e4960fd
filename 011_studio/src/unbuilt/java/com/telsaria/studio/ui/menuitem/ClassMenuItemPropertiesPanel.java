/*
 * Properties panel for a menu item identified by a class name. It binds a ClassNameField to the
 * item's fqn property and configures the field from the project bean: the core module dependencies
 * and the root path. The field is marked required, so commit fails while it is empty.
 */
package com.telsaria.studio.ui.menuitem;

import com.telsaria.studio.ui.md.AbstractItemPropertiesPanel;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.CoreModuleDependencies;
import com.telsaria.studio.common.model.MenuClassItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ClassNameField;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.vaadin.ui.Field;

import java.util.List;

public class ClassMenuItemPropertiesPanel extends AbstractItemPropertiesPanel {

    public ClassMenuItemPropertiesPanel(App app, Messages messages, MenuClassItem menuItem, Module context,
                                        List<String> names, MenuEditor menuHelper) {
        super(app, menuItem, messages, context, names, menuHelper);
    }

    @Override
    protected void buildFields(StudioForm form) {
        ClassNameField classNameField = new ClassNameField(app);
        classNameField.setCaption(messages.getMessage("MenuClassItemPropertiesPanel.class"));
        FormHelper.makeRequired(classNameField);
        // The project is looked up from the app on each build, not passed in; the base constructor
        // has set app by the time this runs.
        Project project = app.getBean(Project.class);
        CoreModuleDependencies coreModuleDependencies = project.getDependency(CoreModuleDependencies.class);
        classNameField.setDependencies(coreModuleDependencies);
        // The root path is given with dots turned into slashes, so "a.b.c" becomes "a/b/c".
        classNameField.setRootPath(project.getRootPath().replace('.', '/'));
        classNameField.setShowAll(true);
        // The custom field is bound directly through the field group, so commit writes its value
        // into the item's fqn property like the other bound fields.
        form.getFieldGroup().bind(classNameField, "fqn");
        form.addField(classNameField);
    }

    @Override
    public void focus() {
        // Focus falls back to the base focus, which does nothing, when no field is bound to fqn.
        Field field = form.getFieldGroup().getField("fqn");
        if (field != null) {
            field.focus();
        } else {
            super.focus();
        }
    }
}
