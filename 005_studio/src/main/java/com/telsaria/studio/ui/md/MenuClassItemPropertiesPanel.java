/*
 * Edits a class menu item through a single required field that picks a fully qualified class name
 * and is bound to the item's fqn property. The picker is scoped to the project's global module and
 * to a source root derived from the project's root path. Focus goes to that field when it is bound
 * and otherwise falls back to the base class's behaviour.
 */
package com.telsaria.studio.ui.md;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.MenuClassItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ReferencePackageField;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.vaadin.ui.Field;

import java.util.List;

public class MenuClassItemPropertiesPanel extends AbstractItemPropertiesPanel {

    public MenuClassItemPropertiesPanel(App app, Messages msg, MenuClassItem item, Module module,
                                        List<String> menuItemsIds, MenuDesignPage menuDesignPage){
        super(app, item, msg, module, menuItemsIds, menuDesignPage);
    }

    @Override
    protected void initCustomFieldsForm(StudioForm form) {
        ReferencePackageField classField = new ReferencePackageField(app);
        classField.setCaption(msg.get("MenuClassItemPropertiesPanel.class"));
        FormHelper.makeRequired(classField);
        // The project is looked up from the app rather than passed in, because this panel's
        // constructor does not receive it.
        Project project = app.getBean(Project.class);
        Module.Global globalModule = project.getModule(Module.Global.class);
        classField.setModule(globalModule);
        // Turns the dotted root path into a directory path; for example, a root of "org.demo"
        // becomes "org/demo".
        classField.setSrcRootPath(project.getRootPath().replace('.', '/'));
        classField.setFileNameToEnd(true);
        // ReferencePackageField is built by hand rather than with buildAndBind, so it is bound to
        // the "fqn" property explicitly.
        form.getFieldGroup().bind(classField, "fqn");
        form.addField(classField);
    }

    @Override
    public void focus() {
        // The field group returns null if "fqn" is not bound; in that case focus falls back to the
        // base class.
        Field<?> classField = form.getFieldGroup().getField("fqn");
        if (classField != null) {
            classField.focus();
        } else {
            super.focus();
        }
    }
}
