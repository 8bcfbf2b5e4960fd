/*
 * Label-based component that starts with the text "Side menu" and adds a select-on-click flag and
 * a tab index to the BaseMainLabel state.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.mw;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasTabIndex;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.ui.Label;

@VaadinComponent(Label.class)
@DisplayName("sideMenu")
public class SideMenu extends BaseMainLabel implements HasTabIndex {

    /**
     * Defaults to false and is only stored and returned; nothing in this class reads it.
     */
    private boolean selectOnClick = false;

    private int tabIndex;

    public SideMenu() {
        setValue("Side menu");
    }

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
