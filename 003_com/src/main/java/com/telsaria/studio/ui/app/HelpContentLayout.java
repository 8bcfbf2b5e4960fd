/*
 * Builds the content of one help tab: a borderless pop-out button above a light, full-height panel
 * that holds an HTML label. Callers fill the label through setContentHtml and can add style names
 * to it. storeContentInSession copies the label's current HTML into the session attribute
 * "contentValue". The button opens HelpUI at "popup/help" in a new browser window.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.server.BrowserWindowOpener;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

public class HelpContentLayout extends CssLayout {

    private final Label contentLabel;
    private final Messages messages;
    private final App app;
    private final StudioButton popoutButton;

    public HelpContentLayout(App app) {
        this.app = app;
        this.messages = app.getMessages();

        this.setResponsive(true);
        addStyleName("responsive-help-content");
        setSizeFull();

        popoutButton = createPopoutButton();
        this.addComponent(popoutButton);


        Panel panel = new Panel();
        panel.setStyleName("light");
        panel.addStyleName("help-content");
        panel.setHeight(100, Unit.PERCENTAGE);

        addComponent(panel);

        VerticalLayout panelContent = new VerticalLayout();
        panel.setContent(panelContent);
        // MarginInfo takes top, right, bottom, left, so only the left and right sides get a
        // margin.
        panelContent.setMargin(new MarginInfo(false, true, false, true));

        contentLabel = new Label();
        contentLabel.setStyleName("content-help-label");
        contentLabel.setContentMode(ContentMode.HTML);
        panelContent.addComponent(contentLabel);
        // Gives the label all of the layout's spare height inside the panel.
        panelContent.setExpandRatio(contentLabel, 1);
    }

    private StudioButton createPopoutButton() {

        StudioButton popoutButton = new StudioButton();
        popoutButton.setStyleName("borderless");
        popoutButton.addStyleName("popout-help-btn");
        popoutButton.setIcon(FontAwesome.CLONE);
        // A tab index of -1 keeps the button out of the keyboard tab order.
        popoutButton.setTabIndex(-1);
        popoutButton.setDescription(messages.getMessage("HelpPanel.popoutHelpDescr"));

        // The opener is attached to the button on the client side. Clicking the button opens the
        // HelpUI page at popup/help in a new resizable window 400 wide and 600 high, so the button
        // needs no click listener.
        BrowserWindowOpener opener = new BrowserWindowOpener(HelpUI.class, "popup/help");
        opener.setWindowName("_blank");
        opener.setFeatures("height=600,width=400,resizable");
        opener.extend(popoutButton);

        return popoutButton;
    }

    public void addContentStyle(String styleName) {
        contentLabel.addStyleName(styleName);
    }

    public void setContentHtml(String html) {
        contentLabel.setValue(html);
    }

    /**
     * When the app has no session, nothing is stored.
     */
    public void storeContentInSession() {
        VaadinSession session = app.getSession();
        if (session != null) {
            session.setAttribute("contentValue", contentLabel.getValue());
        }
    }
}
