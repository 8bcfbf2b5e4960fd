/*
 * Reacts when a base screen is picked in a NewScreenTypeWindow. It builds the extension screen in
 * the window's module, shows its reference in the reference field and enables that field. It
 * ignores changes made while the window is still loading its list.
 */
package com.telsaria.studio.ui.screennavigator;

import com.telsaria.studio.common.model.Screen;
import com.vaadin.data.Property;

import org.apache.commons.lang.StringUtils;

class ReferenceComboListener implements Property.ValueChangeListener {
    final NewScreenTypeWindow window;

    ReferenceComboListener(NewScreenTypeWindow window) {
        this.window = window;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (!window.initialized) {
            return;
        }

        Screen screen = (Screen) window.baseScreenCombo.getValue();
        if (screen != null) {
            // derive the name from the referenced screen's file name
            String agentName = StringUtils.substringBeforeLast(StringUtils.substringAfterLast(screen.getReference(), "/"), ".");
            // For the reference 'a/b/my-screen.xml' the line above gives 'my-screen' and this line
            // gives 'myscreen'; a reference without '/' gives an empty name.
            agentName = agentName.replace("-", "");
            window.newScreen = window.screenFactory.createExtScreen(screen, agentName, window.currentScreen.getModule());
            window.referenceField.setValue(window.newScreen.getReference());
            window.referenceField.setEnabled(true);
        }
    }
}
