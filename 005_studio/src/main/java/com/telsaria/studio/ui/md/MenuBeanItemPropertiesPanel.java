/*
 * Edits a bean menu item through two required text fields, bound to the item's bean and beanMethod
 * properties on the form supplied by the base class. Focus goes to the bean field when it is bound
 * and otherwise falls back to the base class's behaviour.
 */
package com.telsaria.studio.ui.md;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.MenuBeanItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.vaadin.ui.Field;
import com.vaadin.ui.TextField;

import java.util.List;

public class MenuBeanItemPropertiesPanel extends AbstractItemPropertiesPanel {

    public MenuBeanItemPropertiesPanel(App app, Messages msg, MenuBeanItem item, Module module,
                                        List<String> menuItemsIds, MenuDesignPage menuDesignPage){
        super(app, item, msg, module, menuItemsIds, menuDesignPage);
    }

    @Override
    protected void initCustomFieldsForm(StudioForm form) {
        // The third argument must match a property name of MenuBeanItem, because buildAndBind
        // binds the new field to that property.
        TextField beanField = form.buildAndBind(msg.get("MenuBeanItemPropertiesPanel.bean"), "bean", TextField.class);
        FormHelper.makeRequired(beanField);
        form.addField(beanField);

        TextField beanMethodField = form.buildAndBind(msg.get("MenuBeanItemPropertiesPanel.beanMethod"), "beanMethod", TextField.class);
        FormHelper.makeRequired(beanMethodField);
        form.addField(beanMethodField);
    }

    @Override
    public void focus() {
        // The field group returns null for an unbound property id; in that case focus falls back
        // to the base class.
        Field<?> beanField = form.getFieldGroup().getField("bean");
        if (beanField != null) {
            beanField.focus();
        } else {
            super.focus();
        }
    }
}
