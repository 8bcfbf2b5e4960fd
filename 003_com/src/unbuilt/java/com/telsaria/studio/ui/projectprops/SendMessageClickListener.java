/*
 * Click handler on a popup button entry. It links the message key given at construction to one of
 * the project's modules and then opens the form's window. The module looked up by
 * GuiDependencyGroup is tried first, and the one looked up by WebModule is tried only if that
 * attempt fails. The popup is hidden afterwards whatever the outcome.
 */
package com.telsaria.studio.ui.projectprops;

import com.vaadin.ui.Button;

import org.vaadin.hene.popupbutton.PopupButton;
import com.telsaria.studio.ui.pm.MainProjectPropertiesPanel;

class SendMessageClickListener implements Button.ClickListener {

    final MainProjectPropertiesPanel form;

    private final PopupButton popupButton;
    private String messageCode;

    public SendMessageClickListener(MainProjectPropertiesPanel form, PopupButton popupButton, String messageCode) {
        this.form = form;
        this.popupButton = popupButton;
        this.messageCode = messageCode;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        form.window.setLocales(form.localesField.getLocales());
        com.telsaria.studio.common.model.Module guiModule = form.project.getModule(com.telsaria.studio.common.model.GuiDependencyGroup.class);
        com.telsaria.studio.common.model.Module coreModule = form.project.getModule(com.telsaria.studio.common.model.WebModule.class);
        String guiPath = form.dataService.getPath(guiModule);
        String corePath = form.dataService.getPath(coreModule);
        if (guiPath != null && form.window.linkMessage(guiModule, guiPath, "msg://" + messageCode, null)) {
            form.app.addWindow(form.window);
        } else {
            if (corePath != null && form.window.linkMessage(coreModule, corePath, "msg://" + messageCode, null)) {
                form.app.addWindow(form.window);
            }
        }
        popupButton.setPopupVisible(false);
    }

}
