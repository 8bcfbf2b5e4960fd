/*
 * Handles the OK click in a fixed order. It appends the checked attributes, shows a notification
 * only when some were checked, closes the window and then the entity page, and finally posts a
 * NewCommitEvent with a localized message through the EventEngine bean.
 */
package com.telsaria.studio.ui.ed.attr.appender;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.common.events.NewCommitEvent;
import com.vaadin.ui.Button;

class OkClickListener implements Button.ClickListener {

    final AttributesAppendWindow window;

    OkClickListener(AttributesAppendWindow window) {
        this.window = window;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        window.appendAttributes();
        if (window.isAttributesChecked())
            window.app.showWrapNotification(window.msg.get("AttributesAppendWindow.attributesAppended"));
        window.close();
        window.closeEntityPage();
        window.app.getBean(EventEngine.class).post(new NewCommitEvent(window.msg.get("LocalHistory.addNewAttrToScreen")));
    }
}
