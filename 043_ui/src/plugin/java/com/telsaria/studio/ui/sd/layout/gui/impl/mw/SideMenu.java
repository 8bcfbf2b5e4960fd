/*
 * Side menu drawn as a Label with fixed text, plus two settings that exist only as fields: select
 * on click and a tab index.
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
     * Defaults to false; no code here reads it apart from the getter.
     */
    private boolean selectOnClick = false;
    /**
     * Zero until set; stored only, not applied to the Vaadin Label.
     */
    private int tabIndex;

    public SideMenu() {
        // Fixed text, so the label shows the same words whatever is set later.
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

    @Override
    public String getClassQualifiedName() {
        return "com.telsaria.cuba.gui.components.mainwindow.SideMenu";
    }
}
