/*
 * Property panel for a command menu item that names a bean and a method on it. The base panel
 * supplies the form and calls buildFields, which adds two required text fields bound to the item's
 * bean and beanMethod properties. Initial focus goes to the bean field.
 */
package com.telsaria.studio.ui.md;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.MenuCommandItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.vaadin.ui.Field;
import com.vaadin.ui.TextField;

import java.util.List;

public class MenuBeanItemPanel extends AbstractItemPropertiesPanel {

    public MenuBeanItemPanel(App app, Messages messages, MenuCommandItem menuItem, Module model,
                             List<String> reservedIds, MenuDesignPage designPage) {
        super(app, menuItem, messages, model, reservedIds, designPage);
    }

    @Override
    protected void buildFields(StudioForm form) {
        // buildAndBind creates the text field and binds it to the bean property in one step; the
        // caption comes from the message bundle.
        TextField beanField = form.buildAndBind(messages.getMessage("MenuBeanItemPropertiesPanel.bean"), "bean", TextField.class);
        FormHelper.makeRequired(beanField);
        form.addField(beanField);

        // Both fields are required, so applying the panel fails validation until each has a value.
        TextField beanMethodField = form.buildAndBind(messages.getMessage("MenuBeanItemPropertiesPanel.beanMethod"), "beanMethod", TextField.class);
        FormHelper.makeRequired(beanMethodField);
        form.addField(beanMethodField);
    }

    @Override
    public void focus() {
        Field bean = form.getFieldGroup().getField("bean");
        // The field group returns null for a property that was never bound; the base focus is used
        // then.
        if (bean != null) {
            bean.focus();
        } else {
            super.focus();
        }
    }
}
