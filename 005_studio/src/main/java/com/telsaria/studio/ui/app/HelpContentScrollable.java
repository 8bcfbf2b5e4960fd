/*
 * Shows help text as HTML in a scrolling light panel, beneath a small pop-out button that opens
 * the popup/help page of StaticUI in a new browser window. Callers set the text with setValue and
 * can add label styles. refresh copies the label's current HTML into the Vaadin session so it is
 * reachable outside this component.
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

public class HelpContentScrollable extends CssLayout {

    private final Label contentLabel;
    private final Messages msg;
    private final App app;
    private final StudioButton popOutBtn;

    public HelpContentScrollable(App app) {

        this.app = app;
        this.msg = app.getMessages();

        // Responsive mode lets CSS width and height ranges apply to this layout.
        setResponsive(true);
        addStyleName("responsive-help-content");
        setSizeFull();

        popOutBtn = createPopOutBtn();
        addComponent(popOutBtn);

        Panel mainPanel = new Panel();
        mainPanel.setStyleName("light");
        mainPanel.addStyleName("help-content");
        mainPanel.setHeight(100, Unit.PERCENTAGE);
        addComponent(mainPanel);

        VerticalLayout content = new VerticalLayout();
        mainPanel.setContent(content);
        // Margins are set on the left and right only.
        content.setMargin(new MarginInfo(false, true, false, true));

        contentLabel = new Label();
        contentLabel.setStyleName("content-help-label");
        contentLabel.setContentMode(ContentMode.HTML);
        content.addComponent(contentLabel);
        content.setExpandRatio(contentLabel, 1.0F);
    }

    private StudioButton createPopOutBtn() {
        StudioButton popOutBtn = new StudioButton();
        popOutBtn.setStyleName("borderless");
        popOutBtn.addStyleName("popout-help-btn");
        popOutBtn.setIcon(FontAwesome.CLONE);
        // A tab index of -1 keeps the icon button out of the keyboard tab order.
        popOutBtn.setTabIndex(-1);
        popOutBtn.setDescription(msg.get("HelpPanel.popoutHelpDescr"));

        // Opens StaticUI at path popup/help in a new resizable window 400 pixels wide and 600
        // high.
        BrowserWindowOpener windowOpener = new BrowserWindowOpener(StaticUI.class, "popup/help");
        windowOpener.setWindowName("_blank");
        windowOpener.setFeatures("height=600,width=400,resizable");
        windowOpener.extend(popOutBtn);

        return popOutBtn;
    }

    public void addLabelStyleName(String styleName) {
        contentLabel.addStyleName(styleName);
    }

    public void setValue(String value) {
        contentLabel.setValue(value);
    }

    /**
     * Stores the label's HTML under the session attribute contentValue, which all UIs of this
     * session share. Without a session, nothing is stored.
     */
    public void refresh() {
        VaadinSession session = app.getSession();
        if (session != null) {
            String contentValue = contentLabel.getValue();
            session.setAttribute("contentValue", contentValue);
        }
    }
}
