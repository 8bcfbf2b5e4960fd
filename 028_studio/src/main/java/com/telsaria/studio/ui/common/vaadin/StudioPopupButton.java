/*
 * A PopupView styled as a link or a button, whose collapsed text is set with setCaption and whose
 * popup shows a component the caller supplies. The no-arg constructor installs placeholder
 * content. setPopupContent replaces it with a fresh wrapper that resets the text, so setCaption
 * has to run after setPopupContent.
 */
package com.telsaria.studio.ui.common.vaadin;

import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.PopupView;

public class StudioPopupButton extends PopupView {

    public static final String LINK_POPUP_VIEW_STYLE = "link-popup-view";
    public static final String BTN_POPUP_VIEW_STYLE = "button-popup-view";

    public static final String BTN_POPUP_WITHOUT_TEXT_STYLE = "button-popup-view-without-text";

    private PopupButtonContent popupContent;

    public StudioPopupButton() {
        super(new PopupButtonContent("", new Label()));

        setHeight("25px");

        addStyleName("studio-popup-button");

        applyLinkStyle();

        // Keeps the popup open when the mouse leaves it.
        setHideOnMouseOut(false);
    }

    /**
     * The link and button styles exclude each other: each apply method removes the other style
     * before adding its own.
     */
    public void applyLinkStyle() {
        removeStyleName(BTN_POPUP_VIEW_STYLE);
        addStyleName(LINK_POPUP_VIEW_STYLE);
    }

    public void applyButtonStyle() {
        removeStyleName(LINK_POPUP_VIEW_STYLE);
        addStyleName(BTN_POPUP_VIEW_STYLE);
    }

    public StudioPopupButton(Component popupContent) {
        this();
        setPopupContent(popupContent);
    }

    public void setPopupContent(Component component) {
        popupContent = new PopupButtonContent("", component);

        super.setContent(popupContent);
    }

    public void setCaption(String caption) {
        // Sets the HTML shown in the collapsed view instead of the component caption; popupContent
        // stays null until setPopupContent has run.
        popupContent.setMinimizedValueAsHTML(caption);
    }

    /**
     * Holds a collapsed HTML text that can be changed and a popup component that is fixed at
     * construction.
     */
    static class PopupButtonContent implements Content {
        private String minimizedValueAsHTML;

        private final Component contentBox;

        public PopupButtonContent(String minimizedValueAsHTML, Component contentBox) {
            this.minimizedValueAsHTML = minimizedValueAsHTML;
            this.contentBox = contentBox;
        }

        @Override
        public String getMinimizedValueAsHTML() {
            return minimizedValueAsHTML;
        }

        public void setMinimizedValueAsHTML(String minimizedValueAsHTML) {
            this.minimizedValueAsHTML = minimizedValueAsHTML;
        }

        @Override
        public Component getPopupComponent() {
            return contentBox;
        }
    }
}
