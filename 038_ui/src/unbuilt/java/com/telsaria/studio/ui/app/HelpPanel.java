/*
 * Displays HTML help text in a scrollable panel, with a button that opens help in a separate
 * browser window. The label's content and styles are set from outside through setContent and
 * addStyle. saveToSession copies the current text into the Vaadin session under "contentValue".
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.server.BrowserWindowOpener;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

public class HelpPanel extends CssLayout {

    private final Label helpLabel;
    private final Messages messages;
    private final App app;
    private final StudioButton popoutButton;

    public HelpPanel(App app) {
        this.app = app;
        messages = app.getMessages();

        setResponsive(true);
        addStyleName("responsive-help-content");
        setSizeFull();

        // Popout window button
        popoutButton = createPopoutButton();
        addComponent(popoutButton);

        Panel panel = new Panel();
        panel.setStyleName("light");
        panel.addStyleName("help-content");
        panel.setHeight(100, Sizeable.Unit.PERCENTAGE);
        addComponent(panel);

        VerticalLayout panelContent = new VerticalLayout();
        panel.setContent(panelContent);
        // MarginInfo takes top, right, bottom and left in that order, so only the left and right
        // sides get a margin.
        panelContent.setMargin(new MarginInfo(false, true, false, true));

        helpLabel = new Label();
        helpLabel.setStyleName("content-help-label");
        helpLabel.setContentMode(ContentMode.HTML);

        panelContent.addComponent(helpLabel);
        panelContent.setExpandRatio(helpLabel, 1f);
    }

    private StudioButton createPopoutButton() {
        StudioButton b = new StudioButton();

        b.setStyleName("borderless");
        b.addStyleName("popout-help-btn");
        b.setIcon(FontAwesome.CLONE);
        // A tab index of -1 keeps the button out of the keyboard tab order.
        b.setTabIndex(-1);

        b.setDescription(messages.getMessage("HelpPanel.popoutHelpDescr"));

        // The opener is attached to the button, so a click opens the HelpPage UI at the popup/help
        // path in a new, resizable 400 by 600 window.
        BrowserWindowOpener opener = new BrowserWindowOpener(HelpPage.class, "popup/help");
        opener.setWindowName("_blank");
        opener.setFeatures("height=600,width=400,resizable");
        opener.extend(b);
        return b;
    }

    public void addStyle(String style) {
        helpLabel.addStyleName(style);
    }

    public void setContent(String content) {
        helpLabel.setValue(content);
    }

    public void saveToSession() {
        VaadinSession session = app.getSession();
        // When there is no session, for example while the app is not attached, nothing is stored.
        if (session != null) {
            session.setAttribute("contentValue", helpLabel.getValue());
        }
    }
}
