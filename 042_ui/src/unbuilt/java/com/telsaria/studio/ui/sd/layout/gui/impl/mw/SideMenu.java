/*
 * Shows a side menu in the designer as a label whose text is fixed at construction, with one extra
 * stored flag.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.mw;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.ui.Label;

@VaadinComponent(Label.class)
@DisplayName("sideMenu")
public class SideMenu extends BaseMainLabel {

    /**
     * Defaults to false; only stored, with no effect on the label.
     */
    private boolean selectOnClick = false;

    public SideMenu() {
        setValue("Side menu");
    }

    public boolean isSelectOnClick() {
        return selectOnClick;
    }

    public void setSelectOnClick(boolean selectOnClick) {
        this.selectOnClick = selectOnClick;
    }
}
