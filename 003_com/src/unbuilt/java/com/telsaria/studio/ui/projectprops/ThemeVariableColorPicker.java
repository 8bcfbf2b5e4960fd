/*
 * Color picker area for theme variables. Its popup is placed at a fixed offset from the browser
 * window's centre and made modal once the parent has created it.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.ThemeVariablesPage;
import com.vaadin.server.Page;
import com.vaadin.ui.ColorPickerArea;

class ThemeVariableColorPicker extends ColorPickerArea {

    final ThemeVariablesPage page;

    ThemeVariableColorPicker(ThemeVariablesPage page) {
        super();
        this.page = page;
        addStyleName("theme-variable");
        // For example, a 1280 by 800 browser window gives position 530, 108.
        setPosition(Page.getCurrent().getBrowserWindowWidth() / 2 - 110,
                Page.getCurrent().getBrowserWindowHeight() / 2 - 292);
    }

    @Override
    protected void createPopupWindow() {
        super.createPopupWindow();
        window.setModal(true);
    }
}
