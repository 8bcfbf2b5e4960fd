package com.telsaria.studio.ui.pm;

import com.telsaria.studio.common.model.BaseProjectsGroupModel;
import com.telsaria.studio.common.model.MessagePack;
import com.vaadin.ui.Button;

import org.vaadin.hene.popupbutton.PopupButton;

class BrandingButtonListener implements Button.ClickListener {
    private final PopupButton popup;
    private String messageKey;
    final ProjectPropertiesPanel owner;

    public BrandingButtonListener(ProjectPropertiesPanel owner, PopupButton popup, String messageKey) {
        this.owner = owner;
        this.popup = popup;
        this.messageKey = messageKey;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        owner.window.setLocales(owner.localeField.getLocales());
        // openKey is tried on the project's own messages first, so a key defined there is edited
        // in place of the base group's copy.
        if (owner.window.openKey(owner.project.getModel(MessagePack.class), "msg://" + messageKey)) {
            owner.app.openWindow(owner.window);
        } else if (owner.window.openKey(owner.project.getModel(BaseProjectsGroupModel.class), "msg://" + messageKey)) {
            owner.app.openWindow(owner.window);
        }
        popup.setPopupVisible(false);
    }
}
