/*
 * Handles a change to the ancestor field. Clearing it removes the screen's ancestor. Choosing one
 * applies that ancestor and copies its id, caption and controller settings into the fields that
 * can be edited. The screen is then written to XML, read back, and every dependent field is
 * reloaded. The updating flag works both ways: this listener returns at once when the flag is set,
 * and it sets the flag itself while reloading so that the guarded listeners of the fields it
 * rewrites do nothing.
 */
package com.telsaria.studio.ui.sd.screenprops;

import com.telsaria.studio.ui.sd.prop.ScreenPropertiesPanel;
import com.telsaria.studio.common.QualifiedName;
import com.telsaria.studio.common.model.Screen;
import com.vaadin.data.Property;

import org.apache.commons.lang.StringUtils;

class AncestorChangeListener implements Property.ValueChangeListener {
    final ScreenPropertiesPanel owner;

    AncestorChangeListener(ScreenPropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (owner.updating) {
            return;
        }

        Screen ancestor = (Screen) owner.ancestorField.getValue();
        if (ancestor == null) {
            owner.screen.setAncestorRef(null);
            owner.screen.setAncestorScreen(null);
        } else {
            owner.ancestorResolver.applyAncestor(ancestor);

            // The id and caption are copied only into enabled fields. A blank ancestor caption
            // leaves the current caption as it is.
            if (owner.idField.isEnabled()) {
                owner.idField.setValue(ancestor.getId());
            }
            if (owner.captionField.isEnabled() && StringUtils.isNotBlank(ancestor.getCaption())) {
                owner.captionField.setCaptionText(ancestor.getCaption());
            }

            String controllerName = (String) owner.controllerField.getValue();
            // Only a default controller name is replaced with the simple name taken from the full
            // name field. A name the user typed is kept.
            if (ScreenPropertiesPanel.isDefaultController(owner, controllerName)) {
                QualifiedName qn = QualifiedName.parse((String) owner.fullNameField.getValue());
                owner.controllerField.setValue(qn.getSimpleName());
            }
            owner.controllerTypeField.setValue(owner.defaultControllerRef);
            owner.extendsField.setValue(ancestor.getControllerName());

            if (owner.ancestorField.getValue() != null) {
                owner.screen.setAncestorRef(((Screen) owner.ancestorField.getValue()).getReference());
                owner.screen.setAncestorScreen((Screen) owner.ancestorField.getValue());
            }
        }

        // The screen goes into the XML and the XML view is refreshed before syncToScreen reads it
        // back under the updating flag.
        owner.xmlSynchronizer.syncFromScreen(owner.screen);

        ScreenPropertiesPanel.refreshScreenXml(owner, true);

        // suppress field listeners while the fields are reloaded from the screen
        owner.updating = true;

        owner.xmlSynchronizer.syncToScreen(owner.screen);
        owner.refreshFields();
        owner.refreshDependents();
        owner.refreshController();
        ScreenPropertiesPanel.updateEditButtons(owner, owner.isControllerSyncEnabled());

        owner.updating = false;

        // Listeners are notified only after the flag has been cleared.
        owner.notifyChanged();
    }
}
