/*
 * Properties panel for a menu item that calls a bean method. It adds required bean and beanMethod
 * text fields between the base form's id and insert-position fields, and moves focus to the bean
 * field.
 */
package com.telsaria.studio.ui.menuitem;

import com.telsaria.studio.ui.md.AbstractItemPropertiesPanel;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.MenuBeanItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.vaadin.ui.Field;
import com.vaadin.ui.TextField;

import java.util.List;

public class BeanMenuItemPropertiesPanel extends AbstractItemPropertiesPanel {

    public BeanMenuItemPropertiesPanel(App app, Messages messages, MenuBeanItem menuItem, Module context,
                                       List<String> names, MenuEditor menuHelper) {
        super(app, menuItem, messages, context, names, menuHelper);
    }

    @Override
    protected void buildFields(StudioForm form) {
        TextField beanField = form.buildAndBind(
                messages.getMessage("MenuBeanItemPropertiesPanel.bean"), "bean", TextField.class);
        // Marking both fields required makes form.commit reject the item while either is empty.
        FormHelper.makeRequired((Field) beanField);
        form.addField(beanField);

        TextField beanMethodField = form.buildAndBind(
                messages.getMessage("MenuBeanItemPropertiesPanel.beanMethod"), "beanMethod", TextField.class);
        FormHelper.makeRequired((Field) beanMethodField);
        form.addField(beanMethodField);
    }

    @Override
    public void focus() {
        // getField returns null when nothing is bound under "bean"; the fallback is the base
        // focus, which does nothing.
        Field field = form.getFieldGroup().getField("bean");
        if (field != null) {
            field.focus();
        } else {
            super.focus();
        }
    }
}
