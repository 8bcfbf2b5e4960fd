/*
 * When the full name changes, keeps the id prefix, the controller name and the package field in
 * step with it. It does nothing while fields are being reloaded or when the new name is null or
 * empty.
 */
package com.telsaria.studio.ui.sd.screenprops;

import com.telsaria.studio.ui.sd.prop.ScreenPropertiesPanel;
import com.google.common.base.Strings;
import com.telsaria.studio.common.QualifiedName;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.vaadin.data.Property;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

class ReferenceChangeListener implements Property.ValueChangeListener {
    final ScreenPropertiesPanel owner;

    ReferenceChangeListener(ScreenPropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (owner.updating) {
            return;
        }

        String newName = (String) owner.fullNameField.getValue();
        if (Strings.isNullOrEmpty(newName)) {
            return;
        }

        // The id is rewritten only when it can be edited and there is no ancestor. The new prefix
        // is compared with the prefix taken from the screen's stored reference, and only the
        // prefix part of the id is swapped.
        if (owner.idField.isEnabled() && owner.ancestorField.getValue() == null) {
            String newPrefix = ScreenPropertiesPanel.getIdPrefix(owner, newName);
            String oldPrefix = ScreenPropertiesPanel.getIdPrefix(owner, owner.screen.getReference());
            if (!(Objects.equals(newPrefix, oldPrefix))) {
                String oldId = (String) owner.idField.getValue();
                owner.idField.setValue(ScreenPropertiesPanel.replaceIdPrefix(owner, oldId, newPrefix));
            }
        }

        QualifiedName qn = QualifiedName.parse(newName);
        // The controller name follows the simple name only while controller sync is enabled.
        if (owner.isControllerSyncEnabled()) {
            owner.controllerField.setValue(qn.getSimpleName());
        }
        // The package is taken from the new name only when the class name field already has a
        // value and is not styled "inherited", so an empty field stays empty.
        if (StringUtils.isNotBlank((String) owner.classNameField.getValue()) && !ComponentHelper.containsStyleName(owner.classNameField, "inherited")) {
            owner.classNameField.setValue(qn.getPackageName());
        }
    }
}
