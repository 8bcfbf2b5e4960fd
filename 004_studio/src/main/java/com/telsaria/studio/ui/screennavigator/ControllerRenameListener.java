/*
 * Keeps the new screen in step with the reference field of a NewScreenTypeWindow. When the user
 * enters a different, non-empty reference, it stores that reference. It then replaces every
 * occurrence of the old reference's package text with the new package in the controller name and
 * the controller text, and sets the messages pack to the new package.
 */
package com.telsaria.studio.ui.screennavigator;

import com.telsaria.studio.common.ClassName;
import com.vaadin.data.Property;

import org.apache.commons.lang.StringUtils;

class ControllerRenameListener implements Property.ValueChangeListener {
    final NewScreenTypeWindow window;

    ControllerRenameListener(NewScreenTypeWindow window) {
        this.window = window;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        String oldRef = window.newScreen.getReference();
        String newRef = window.referenceField.getValue();
        // This also returns when the field is set to the screen's own reference, as
        // ReferenceComboListener does right after creating the screen, so only a real edit moves
        // anything.
        if (StringUtils.isEmpty(newRef) || newRef.equals(oldRef)) {
            return;
        }

        /* Move controller and messages pack to the package of the new reference */
        ClassName oldRefName = ClassName.fromFile(oldRef);
        ClassName newRefName = ClassName.fromFile(newRef);

        String controllerName = window.newScreen.getControllerName()
                .replace(oldRefName.getPackage(), newRefName.getPackage());
        String controller = window.newScreen.getController()
                .replace(oldRefName.getPackage(), newRefName.getPackage());

        window.newScreen.setReference(newRef);
        window.newScreen.setControllerName(controllerName);
        window.newScreen.setController(controller);
        window.newScreen.setMessagesPack(newRefName.getPackage());
    }
}
