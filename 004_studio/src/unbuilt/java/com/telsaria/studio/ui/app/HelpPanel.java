/*
 * Light panel that shows HTML help text under a pop-out button. The button opens a separate
 * browser window running the HelpWindow UI at "popup/help". saveContentToSession copies the
 * current help text into the Vaadin session attribute "contentValue".
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.server.BrowserWindowOpener;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

public class HelpPanel extends Panel
{
    private final Label contentLabel;
    private final Messages messages;
    private final App app;

    /**
     * position only selects the button's style; for example, 2 gives "tab-position-2".
     */
    public HelpPanel(App app, int position) {
        this.app = app;
        messages = app.getMessages();
        setStyleName("light");
        addStyleName("help-content");
        setHeight(100, Unit.PERCENTAGE);

        VerticalLayout layout = new VerticalLayout();
        setContent(layout);
        // Margins on the right and left only; top and bottom have none.
        layout.setMargin(new MarginInfo(false, true, false, true));

        contentLabel = new Label();
        contentLabel.setStyleName("content-help-label");
        // HTML mode, so text passed to setContentText is rendered as markup.
        contentLabel.setContentMode(ContentMode.HTML);

        StudioButton popoutButton = createPopoutButton();
        popoutButton.addStyleName("tab-position-" + position);
        layout.addComponent(popoutButton);
        layout.setComponentAlignment(popoutButton, Alignment.TOP_RIGHT);

        layout.addComponent(contentLabel);
        // An expand ratio of 1 gives the label all the height the button does not use.
        layout.setExpandRatio(contentLabel, 1f);
    }

    private StudioButton createPopoutButton()
    {
        StudioButton popoutButton = new StudioButton();
        popoutButton.setStyleName("borderless");
        popoutButton.addStyleName("popout-help-btn");
        popoutButton.setIcon(FontAwesome.CLONE);
        // A tab index of -1 keeps the button out of the keyboard tab order.
        popoutButton.setTabIndex(-1);
        popoutButton.setDescription(messages.getMessage("HelpPanel.popoutHelpDescr"));

        // A click opens a new, resizable 400 by 600 window with the HelpWindow UI at the
        // "popup/help" path.
        BrowserWindowOpener browserWindowOpener = new BrowserWindowOpener(HelpWindow.class, "popup/help");
        browserWindowOpener.setWindowName("_blank");
        browserWindowOpener.setFeatures("height=600,width=400,resizable");
        browserWindowOpener.extend(popoutButton);
        return popoutButton;
    }

    public void addLabelStyle(String style) {
        contentLabel.addStyleName(style);
    }

    public void setContentText(String text) {
        contentLabel.setValue(text);
    }

    /**
     * Nothing is stored when the app has no session.
     */
    public void saveContentToSession()
    {
        VaadinSession session = app.getSession();
        if (session != null) {
            session.setAttribute("contentValue", contentLabel.getValue());
        }
    }
}
