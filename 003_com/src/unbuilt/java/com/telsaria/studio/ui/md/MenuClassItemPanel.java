/*
 * Property panel for a menu link item that points at a class. It builds one required
 * class-reference field, configures it from the project bean, binds it to the item's fqn property,
 * and focuses it when the panel opens.
 */
package com.telsaria.studio.ui.md;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.CommonDependencyGroup;
import com.telsaria.studio.common.model.MenuLinkItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ReferencePackageField;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.vaadin.ui.Field;

import java.util.List;

public class MenuClassItemPanel extends AbstractItemPropertiesPanel {

    public MenuClassItemPanel(App app, Messages messages, MenuLinkItem menuItem, Module model,
                              List<String> reservedIds, MenuDesignPage designPage) {
        super(app, menuItem, messages, model, reservedIds, designPage);
    }

    @Override
    protected void buildFields(StudioForm form) {
        ReferencePackageField classNameField = new ReferencePackageField(app);
        classNameField.setCaption(messages.getMessage("MenuClassItemPropertiesPanel.class"));
        FormHelper.makeRequired(classNameField);

        // The project bean supplies both the dependency group and the root path handed to the
        // reference field.
        Project project = app.getBean(Project.class);
        classNameField.setDependencyGroup((CommonDependencyGroup) project.getDependencyGroup(CommonDependencyGroup.class));
        // The project root path is dotted, so dots become slashes; for example a root of a.b.c is
        // passed as a/b/c.
        classNameField.setRootPath(project.getRootPath().replace('.', '/'));
        classNameField.setAutoComplete(true);

        // The field is constructed here rather than by buildAndBind, so it is bound to fqn
        // explicitly before being added to the form.
        form.getFieldGroup().bind(classNameField, "fqn");
        form.addField(classNameField);
    }

    @Override
    public void focus() {
        Field fqn = form.getFieldGroup().getField("fqn");
        // Null only if fqn was not bound; the base focus is used then.
        if (fqn != null) {
            fqn.focus();
        } else {
            super.focus();
        }
    }
}
