package com.telsaria.studio.ui.sd.layout;

import com.vaadin.ui.Component;
import com.vaadin.ui.PopupView;

/**
 * Content of the designer's layout analysis popup: the minimized HTML shown on the button (the
 * problem count) and the panel that pops up.
 */
public class LayoutAnalysisContent implements PopupView.Content {

    private String minimizedValueAsHTML;
    private final Component popupComponent;

    public LayoutAnalysisContent(String minimizedValueAsHTML, Component popupComponent) {
        this.minimizedValueAsHTML = minimizedValueAsHTML;
        this.popupComponent = popupComponent;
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
        return popupComponent;
    }
}
