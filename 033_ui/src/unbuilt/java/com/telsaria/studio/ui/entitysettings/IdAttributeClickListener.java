/*
 * Handles the button on the id attribute field: it rejects an empty name, then prepares the
 * attribute creator from the form's current values and opens it.
 */
package com.telsaria.studio.ui.entitysettings;

import com.google.common.base.Strings;
import com.telsaria.studio.common.NameUtils;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.common.AttributeClickHandler;
import com.telsaria.studio.ui.common.AttributeCreator;
import com.vaadin.ui.Button;

class IdAttributeClickListener implements AttributeClickHandler {
    final EntitySettingsWindow owner;
    final AttributeCreator creator;

    IdAttributeClickListener(EntitySettingsWindow owner, AttributeCreator creator) {
        this.owner = owner;
        this.creator = creator;
    }

    @Override
    public void actionPerformed(Button.ClickEvent event, String newAttributeName) {
        // A null or empty name shows the enter-attribute-name error and opens nothing.
        if (Strings.isNullOrEmpty(newAttributeName)) {
            owner.app.showError((owner).messages.getMessage("AttributePropertiesPanel.enterAttributeName"));
            return;
        }
        Module module = owner.entity.getModule();
        String packageName = owner.packageNameField.getValue();
        String patchMessage = "msg://" + owner.classNameField.getValue() + "." + newAttributeName;

        // The creator window opens only when init returns true; the caption passed is
        // NameUtils.toCaption of the attribute name.
        if (creator.init(module, packageName, patchMessage, NameUtils.toCaption(newAttributeName))) {
            owner.app.showWindow(creator);
        }
    }
}
