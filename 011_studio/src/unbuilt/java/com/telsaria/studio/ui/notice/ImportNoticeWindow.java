/*
 * Builds a fixed-width window with three HTML labels: a notice chosen by project location, a
 * notice chosen by template state, and a fixed closing message, followed by an OK button. The
 * shorter constructor takes its caption from a message key and delegates to the full one. show()
 * centers the window, makes it modal and attaches it to the current UI. Application event handling
 * is enabled only when enableListeners is true.
 */
package com.telsaria.studio.ui.notice;

import com.telsaria.studio.backend.AppEventListener;
import com.telsaria.studio.backend.project.ProjectLocation;
import com.telsaria.studio.backend.project.ProjectTemplate;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

public class ImportNoticeWindow extends StudioWindow {


    public ImportNoticeWindow(App app, ProjectLocation location, ProjectTemplate template, boolean enableListeners){
        this(app, location, template, enableListeners, app.getBean(Messages.class).getMessage("ILW.cpt"));
    }

    public ImportNoticeWindow(App app, ProjectLocation location, ProjectTemplate template, boolean enableListeners, String caption) {
        Messages messages = app.getBean(Messages.class);
        setCaption(caption);
        setWidth("350px");

        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);

        String locationNotice = "";
        // NOT_FOUND, EXPIRED and BLOCKED each get their own message key; any other location value
        // falls through to the default message.
        switch (location) {
            case NOT_FOUND:
                locationNotice = messages.getMessage("ILW.noLiFo");
                break;
            case EXPIRED:
                locationNotice = messages.getMessage("ILW.suEx");
                break;
            case BLOCKED:
                locationNotice = messages.getMessage("ILW.suBa");
                break;
            default:
                locationNotice = messages.getMessage("ILW.inSu");
                break;
        }

        String templateNotice = "";
        // Only LIMIT_EXCEEDED and FORBIDDEN produce text; any other template value leaves the
        // notice empty, yet its label is still added to the layout.
        switch (template) {
            case LIMIT_EXCEEDED:
                templateNotice = messages.format("ILW.enNuEx");
                break;
            case FORBIDDEN:
                templateNotice = messages.getMessage("ILW.baPrFo");
                break;
        }


        // All three labels use HTML content mode, so markup inside the message texts is rendered.
        Label locationLabel = new Label(locationNotice);
        locationLabel.setContentMode(ContentMode.HTML);
        layout.addComponent(locationLabel);
        Label templateLabel = new Label(templateNotice);
        templateLabel.setContentMode(ContentMode.HTML);
        layout.addComponent(templateLabel);
        Label pickUpLabel = new Label(messages.getMessage("ILW.puIn"));
        pickUpLabel.setContentMode(ContentMode.HTML);
        layout.addComponent(pickUpLabel);

        Button closeBtn = new StudioButton(messages.getMessage(MessageKeys.OK));
        closeBtn.setWidth("75px");
        // The close listener receives this window; the Enter shortcut and the initial focus let
        // the keyboard dismiss it.
        closeBtn.addClickListener(new ImportNoticeCloseListener(this));
        closeBtn.setClickShortcut(KeyCode.ENTER);
        layout.addComponent(closeBtn);

        layout.setComponentAlignment(closeBtn, Alignment.BOTTOM_RIGHT);
        closeBtn.focus();

        setContent(layout);

        if (enableListeners) {
            app.getBean(AppEventListener.class).enable();
        }
    }

    public void show() {
        center();
        setModal(true);
        UI.getCurrent().addWindow(this);
    }

}
