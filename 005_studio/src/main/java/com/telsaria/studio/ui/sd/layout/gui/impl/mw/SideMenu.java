/*
 * A label showing the text "Side menu" that adds a select-on-click flag and a tab index to the
 * common label properties; both are only stored.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.mw;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.ui.Label;

@VaadinComponent(Label.class)
@DisplayName("sideMenu")
public class SideMenu extends BaseMainLabel implements GuiComponent.HasTabIndex {

    public SideMenu() {
        setValue("Side menu");
    }

    /**
     * False until set; the explicit initializer runs before the constructor body.
     */
    private boolean selectOnClick = false;
    /**
     * Zero until set; no range check is made.
     */
    private int tabIndex;

    public boolean isSelectOnClick() {
        return selectOnClick;
    }

    public void setSelectOnClick(boolean selectOnClick) {
        this.selectOnClick = selectOnClick;
    }

    @Override
    public int getTabIndex() {
        return tabIndex;
    }

    @Override
    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }
}
