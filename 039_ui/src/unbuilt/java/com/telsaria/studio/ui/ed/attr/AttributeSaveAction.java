package com.telsaria.studio.ui.ed.attr;

import com.google.common.base.Strings;
import com.telsaria.studio.common.CommonUtils;
import com.telsaria.studio.common.model.AttributeValues;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.common.ClickAction;
import com.vaadin.ui.Button.ClickEvent;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

class AttributeSaveAction implements ClickAction {

    final AttributeForm owner;

    AttributeSaveAction(AttributeForm owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ClickEvent event, String oldValue) {

        if (Strings.isNullOrEmpty(oldValue)) {
            owner.editor.app.showTrayNotification(owner.editor.messages.getMessage("AttributePropertiesPanel.enterAttributeName"));
            return;
        }
        Module module = owner.editor.entity.getModule();
        String packageName = owner.editor.entity.getPackageName();
        String valueKey = "msg://" + owner.editor.entity.getClassName() + "." +
                owner.editor.item.getItemProperty("name").getValue();
        String attributeName = ((EntityAttribute)owner.editor.item.getBean()).getName();
        AttributeValues attributeValues = AttributeValues.of(valueKey, CommonUtils.normalizeName(attributeName, true));

        // A blank original name means there is nothing earlier to carry over, and an unchanged
        // name keeps the fresh values.
        if (StringUtils.isNotBlank(owner.editor.originalName) && !Objects.equals(attributeName, owner.editor.originalName)) {
            String oldValueKey = owner.editor.entity.getClassName() + "." + owner.editor.originalName;
            AttributeValues oldAttributeValues = owner.editor.valueLoader.load(module, packageName, oldValueKey);
            if (oldAttributeValues.getValues().get("default") != null) {
                attributeValues = oldAttributeValues;
            }
        }
        // The selector window is shown only when select returns true.
        if (owner.editor.valueSelector.select(module, packageName, valueKey, attributeValues)) {
            owner.editor.app.showWindow(owner.editor.valueSelector);
        }
    }
}
